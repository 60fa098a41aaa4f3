package com.eldanex.asset.selection;

import java.io.Serializable;

/**
 * Vouches that a selection was made in a context (a shared collection, a review job) that grants
 * its own permissions on the selected assets.
 */
public class AttestedContext implements Serializable
{
	private static final long serialVersionUID = 1L;
}
