/*
 * Holds one video player entry as a plain serializable bean: the player name, embed and metafile
 * MIME types, preference number, content type and handler, each read and written through its own
 * getter and setter.
 */
package evsara.fielded.data;

import java.io.Serializable;

/**
 * A video player that can play content: its name, embed and metafile MIME types, preference number, content type and handler.
 */
public class PlayerInfo implements Serializable {

	/**
	 * Fixed at 1, so instances serialized by earlier builds still read; a field change must keep
	 * the serialized form compatible or change this value.
	 */
	private static final long serialVersionUID = 1L;

	private String _playerName;
	private String _embedMimetype;
	private String _metafileType;
	private int _prefNum;
	private String _contentType;
	private String _handler;

	/**
	 * Leaves every string null and the preference number 0, for callers that fill it through the
	 * setters.
	 */
	public PlayerInfo() {
	}

	public PlayerInfo(String playerName, String embedMimetype, String metafileType, int prefNum, String contentType, String handler) {
		_playerName = playerName;
		_embedMimetype = embedMimetype;
		_metafileType = metafileType;
		_prefNum = prefNum;
		_contentType = contentType;
		_handler = handler;
	}

	public String getPlayerName() {
		return _playerName;
	}

	public void setPlayerName(String playerName) {
		_playerName = playerName;
	}

	public String getEmbedMimetype() {
		return _embedMimetype;
	}

	public void setEmbedMimetype(String embedMimetype) {
		_embedMimetype = embedMimetype;
	}

	public String getMetafileType() {
		return _metafileType;
	}

	public void setMetafileType(String metafileType) {
		_metafileType = metafileType;
	}

	/** Preference among the players of a content type (lower first). */
	public int getPrefNum() {
		return _prefNum;
	}

	public void setPrefNum(int prefNum) {
		_prefNum = prefNum;
	}

	public String getContentType() {
		return _contentType;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	public String getHandler() {
		return _handler;
	}

	public void setHandler(String handler) {
		_handler = handler;
	}

}
