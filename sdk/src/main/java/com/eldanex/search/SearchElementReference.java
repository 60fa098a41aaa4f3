package com.eldanex.search;

import java.io.Serializable;

/**
 * A metadata element (field or table) that a search configuration offers.
 */
public class SearchElementReference implements Serializable {

	private static final long serialVersionUID = 1L;

}
