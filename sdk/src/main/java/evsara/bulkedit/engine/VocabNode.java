package evsara.bulkedit.engine;

import java.io.Serializable;

/**
 * A vocabulary term (node) a legacy bulk edit assigns, by its numeric id.
 */
public class VocabNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private int _id;

	public VocabNode() {
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

}
