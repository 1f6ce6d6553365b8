package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A BondDescriptor is responsible for identifing a MolBond class by some kind of
 * hash number.
 * 
 */
public interface BondDescriptor {
    /**
     * Should return an int identifier that uniquely identifies the type of the MolBond parameter.
     */
    public int getDescriptor(MolBond mb);

    /**
     * Method for converting back the int identifier into a MolBond between the source and target atoms.
     */
    public MolBond getMolBond(int descr, MolAtom source, MolAtom target);

}
