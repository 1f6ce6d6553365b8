package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;

/**
 * An AtomDescriptor is responsible for identifing an MolAtom class by some kind of
 * hash number.
 * 
 */
public interface AtomDescriptor {
    /**
     * Should return a long identifier-hash that uniquely identifies the type of the MolAtom parameter.
     */
    public long getDescriptor(MolAtom ma);

    /**
     * Method for converting back the long identifier into a MolAtom. The resulting MolAtom does 
     * not need to be within a MoleculeGraph. 
     */
    public MolAtom getMolAtom(long descr);

}
