package com.eldanex.bpm;

import java.io.Serializable;

/**
 * Constants of the BPM integration; it holds none (only the 003_com copies of ProcessImportJobTask and
 * ExportMessageBean, which are not built, read its BPMSelectorProperty).
 */
public class BPMConstants implements Serializable
{
	private static final long serialVersionUID = 1L;
}
