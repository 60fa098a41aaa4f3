/*
 * Maps one MIME type to the name of the player that plays it on one operating system, as a
 * serializable bean.
 */
package evsara.fielded.data;

import java.io.Serializable;

/**
 * Which player plays a MIME type on an operating system.
 */
public class PlayerMapInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _mimetype;
	private String _playerName;
	private int _os;

	/**
	 * Leaves the MIME type and player name null and the os id 0 until they are set.
	 */
	public PlayerMapInfo() {
	}

	public PlayerMapInfo(String mimetype, String playerName, int os) {
		_mimetype = mimetype;
		_playerName = playerName;
		_os = os;
	}

	public String getMimetype() {
		return _mimetype;
	}

	public void setMimetype(String mimetype) {
		_mimetype = mimetype;
	}

	public String getPlayerName() {
		return _playerName;
	}

	public void setPlayerName(String playerName) {
		_playerName = playerName;
	}

	/** Operating system id. */
	public int getOs() {
		return _os;
	}

	public void setOs(int os) {
		_os = os;
	}

}
