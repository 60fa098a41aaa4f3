package com.eldanex.dmts;

import com.eldanex.dmts.params.BaseTransformationParams;

import java.util.ArrayList;

/**
 * The operations of one DMTS job, in order.
 */
public class TransformationParamsList extends ArrayList<BaseTransformationParams>
{

	private static final long serialVersionUID = 1L;
}
