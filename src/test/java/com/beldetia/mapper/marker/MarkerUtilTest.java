/*
 * Checks MarkerUtil on small reactions that carry their map numbers in the SMILES, so no mapper's
 * choices are involved. It covers the marks that mark writes on broken, made and changed bonds,
 * and the bond lists that collectModifiedBonds fills, including bonds to an explicit hydrogen. It
 * also covers how the two bond comparators treat double-bond geometry.
 */
package com.beldetia.mapper.marker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MolImporter;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MarkerUtilTest {

    private static RxnMolecule rxn(String smiles) {
        return (RxnMolecule) MolImporter.importMol(smiles);
    }

    /**
     * Keeps only the part of the bond flags that the tests below compare.
     */
    private static int mark(MolBond bond) {
        return bond.getFlags() & 61440;
    }

    @Test
    void markFlagsBrokenMadeAndChangedBonds() {
        // bromination: Br-Br broken, two C-Br made, C=C changed to C-C
        RxnMolecule reaction = rxn("[CH2:1]=[CH2:2].[Br:3][Br:4]>>[Br:3][CH2:1][CH2:2][Br:4]");
        new MCSBasedAutoMapper().mark(reaction);

        // The C=C that becomes single gets 12288 and the broken Br-Br gets 8192. On the product
        // side the two new C-Br bonds get 8192 and the former double bond gets 12288.
        assertEquals(12288, mark(reaction.getReactant(0).getBond(0)));
        assertEquals(8192, mark(reaction.getReactant(1).getBond(0)));
        Molecule product = reaction.getProduct(0);
        assertEquals(8192, mark(product.getBond(0)));
        assertEquals(12288, mark(product.getBond(1)));
        assertEquals(8192, mark(product.getBond(2)));
        assertEquals(MolBond.SINGLE, product.getBond(1).getType());

        // Here the bromines carry no map numbers, and mark is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new MCSBasedAutoMapper().mark(rxn("[CH2:1]=[CH2:2].BrBr>>[Br][CH2:1][CH2:2][Br]")));
    }

    @Test
    void collectsTheBondsOfExplicitHydrogens() {
        // dehydration: a C-H and the C-O broken, C-C made double
        RxnMolecule reaction = rxn("[H][CH2:1][CH2:2][OH:3]>>[CH2:1]=[CH2:2].[OH2:3]");
        List<MolBond> added = new ArrayList<MolBond>();
        List<MolBond> removed = new ArrayList<MolBond>();
        Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(reaction), reaction, added, removed, changed);

        Molecule reactant = reaction.getReactant(0);
        assertEquals(0, added.size());
        assertEquals(2, removed.size());
        // Reactant atom 0 is the explicit hydrogen and atom 3 the oxygen, so their first bonds are
        // the broken C-H and C-O.
        assertTrue(removed.contains(reactant.getAtom(0).getBond(0)));
        assertTrue(removed.contains(reactant.getAtom(3).getBond(0)));
        assertEquals(reaction.getProduct(0).getBond(0), changed.get(reactant.getAtom(1).getBondTo(reactant.getAtom(2))));
    }

    @Test
    void completeComparatorTellsCisFromTrans() {
        MolBond trans = MolImporter.importMol("C/C=C/C").getBond(1);
        MolBond otherTrans = MolImporter.importMol("C(\\C)=C/C").getBond(1);
        MolBond cis = MolImporter.importMol("C/C=C\\C").getBond(1);

        // The type-based comparator sees two double bonds as equal. The complete one also compares
        // the stereo, so cis differs from trans while the two trans spellings compare equal.
        assertEquals(0, MarkerUtil.TYPE_BASED_BOND_COMPARATOR.compare(trans, cis));
        assertNotEquals(0, MarkerUtil.COMPLETE_BOND_COMPARATOR.compare(trans, cis));
        assertEquals(0, MarkerUtil.COMPLETE_BOND_COMPARATOR.compare(trans, otherTrans));
    }
}
