/*
 * Identifies an atom by a molecule index and an atom index, and carries a settable reaction-schema
 * map number alongside them. Equality, hashing and ordering use only the two indices, so
 * identifiers with different map numbers count as equal. A negative index marks an orphan atom
 * that resolves to no MolAtom.
 */
package com.beldetia.mapper.marker;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * An atom identifier model object for the atoms of the reactants, agents and products of a reaction schema.
 */
public class AtomIdentifier implements Comparable<AtomIdentifier> {
	private final int moleculeIndex;
	private final int atomIndex;
	/**
	 * Stays 0 unless it is passed in the constructor or set later.
	 */
	private int reactionSchemaMap;

	public AtomIdentifier(int moleculeIndex, int atomIndex) {
		this.moleculeIndex = moleculeIndex;
		this.atomIndex = atomIndex;
	}

	public AtomIdentifier(int moleculeIndex, int atomIndex, int reactionSchemaMap) {
		this(moleculeIndex, atomIndex);
		this.reactionSchemaMap = reactionSchemaMap;
	}

	public void setReactionSchemaMap(int mapIndex) {
		this.reactionSchemaMap = mapIndex;
	}

	public int getMoleculeIndex() {
		return moleculeIndex;
	}

	public int getAtomIndex() {
		return atomIndex;
	}

	public int getReactionSchemaMap() {
		return reactionSchemaMap;
	}

	@Override
	public String toString() {
		return String.format("[Molecule %d, Atom %d, MapIndex %d]", moleculeIndex, atomIndex, reactionSchemaMap);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The map number is left out so the hash agrees with equals.
		result = prime * result + atomIndex;
		result = prime * result + moleculeIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		AtomIdentifier other = (AtomIdentifier) obj;
		if (atomIndex != other.atomIndex) return false;
		// Two distinct identifiers with a negative molecule index are never equal; only the same
		// instance matches, through the check above.
		if (moleculeIndex < 0 || other.moleculeIndex < 0) return false;
		if (moleculeIndex != other.moleculeIndex) return false;
		return true;
	}

	/**
	 * outputMolecules must have an entry at moleculeIndex, and that molecule must have an atom at
	 * atomIndex.
	 */
	public MolAtom getAtom(Molecule[] outputMolecules) {
		if (isOrphanAtom())
			return null;
		else return outputMolecules[moleculeIndex].getAtom(atomIndex);
	}

	@Override
	public int compareTo(AtomIdentifier other) {
		// A null argument makes this identifier sort before it.
		if (other == null) return -1;
		// Orders first by molecule and then by atom, so (1,5) sorts before (2,0).
		if (other.moleculeIndex != this.moleculeIndex) return this.moleculeIndex - other.moleculeIndex;
		if (other.atomIndex != this.atomIndex) return this.atomIndex - other.atomIndex;
		return 0;
	}

	public boolean isOrphanAtom() {
		return moleculeIndex < 0 || atomIndex < 0;
	}

	public boolean isVirginAtom(Molecule[] outputMolecules) {
		// True when the resolved atom has no parent molecule.
		return !isOrphanAtom()  && getAtom(outputMolecules).getParent() == null;
	}
	
	public boolean isExplicitizedHydrogen() {
		// A valid molecule paired with a negative atom index is the pattern used here for an
		// explicitized hydrogen.
		return moleculeIndex >= 0 && atomIndex < 0;
	}
}
