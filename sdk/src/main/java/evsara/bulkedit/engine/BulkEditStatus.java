package evsara.bulkedit.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a legacy bulk edit: its job id and the assets it changed and failed on.
 */
public class BulkEditStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private long _bulkJobId;
	private List<String> _passed = new ArrayList<String>();
	private List<String> _failed = new ArrayList<String>();

	public BulkEditStatus(long bulkJobId) {
		_bulkJobId = bulkJobId;
	}

	public long getBulkJobId() {
		return _bulkJobId;
	}

	/** Records an asset (id) the edit changed. */
	public void addToPassed(String assetId) {
		_passed.add(assetId);
	}

	public List<String> getPassed() {
		return new ArrayList<String>(_passed);
	}

	public List<String> getFailed() {
		return new ArrayList<String>(_failed);
	}
}
