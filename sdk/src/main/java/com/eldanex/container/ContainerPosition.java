package com.eldanex.container;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Where new children are placed among the existing children of a container.
 */
public abstract class ContainerPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** After the last existing child. */
	public static final ContainerPosition LAST = new Absolute(-1);

	/** A position given by its index among the children; a negative index appends. */
	public static class Absolute extends ContainerPosition {

		private static final long serialVersionUID = 1L;

		private final long position;

		public Absolute(long position) {
			this.position = position;
		}

		/** Returns the index among the children. */
		public long getPosition() {
			return position;
		}
	}

	/** A position before or after a related child. */
	public static class Relative extends ContainerPosition {

		private static final long serialVersionUID = 1L;

		/** Side of the related child. */
		public enum Position {
			BEFORE, AFTER
		}

		private final Position position;
		private final TeamsIdentifier related;

		public Relative(Position position, TeamsIdentifier related) {
			this.position = position;
			this.related = related;
		}

		/** Returns the side of the related child. */
		public Position getPosition() {
			return position;
		}

		/** Returns the id of the related child. */
		public TeamsIdentifier getRelated() {
			return related;
		}
	}
}
