package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * The DefaultAtomDescriptor holds information about the type of the atom, the charge,
 * number of hydrogens, chirality, and the bonds from this atoms. These informations are
 * melted together according to: [atomno]-[charge]-[h]-[chirality]-[bonds], where bonds
 * is the sum of the flags of the bonds of the atom: 1000 -> single, 100 -> double,
 * 10 -> triple, 1 -> aromatic bond.
 * 
 */
public class DefaultAtomDescriptor implements AtomDescriptor {
    @Override
    public long getDescriptor(MolAtom ma) {
        // Digits, left to right: atno, charge+20 (two digits), H count (one), chirality (three),
        // bond counts (four). Carbon with charge 0, 3 H, chirality 0 and one single bond gives
        // 62030001000.
        long res = ma.getAtno();
        // The +20 offset keeps charges from -20 to 79 within their two digits.
        res = res * 100 + 20 + ma.getCharge(); // charges can be positive and negative
        res = res * 10 + ma.getImplicitHcount();
        res = res * 1000 + getChirality(ma);
        int bonds = 0;
        for (int i = 0; i < ma.getBondCount(); i++) {
            switch (ma.getBond(i).getType()) {
            case MolBond.SINGLE:
                bonds = bonds + 1000;
                break;
            case MolBond.DOUBLE:
                bonds = bonds + 100;
                break;
            case MolBond.TRIPLE:
                bonds = bonds + 10;
                break;
            case MolBond.AROMATIC:
                bonds = bonds + 1;
                break;
            }
        }
        res = res * 10000 + bonds;
        return res;
    }

    protected int getChirality(MolAtom ma) {
        MoleculeGraph mg = ma.getParent();
        return mg.getChirality(mg.indexOf(ma));
    }

    @Override
    public MolAtom getMolAtom(long descr) {
        // Ten digits follow the atomic number, so 62030001000 / 10^10 gives 6; only the element is
        // restored.
        return new MolAtom((int) (descr / Math.pow(10, 10)));
    }

}
