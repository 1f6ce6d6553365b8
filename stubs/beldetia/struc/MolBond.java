/*
 * Stand-in for the maker's beldetia.struc.MolBond, which no registry serves:
 * a bond of a molecule graph, with only the members that the project calls.
 */
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bond between two atoms. Its type lives in the low four bits of its flags.
 */
public class MolBond {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    private static final int TYPE_MASK = 15;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int flags = SINGLE;
    /** The CIP label of a double bond read in: 0 for none, 1 for cis (Z), 2 for trans (E). */
    int stereo;
    /** The stand-in reads no bond properties in, so the map stays empty. */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    MoleculeGraph parent;

    /**
     * Makes a single bond; it is joined to its atoms when a molecule takes it in.
     */
    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        setFlags(type, TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the bits of mask to those of value, the other bits stay.
     */
    public void setFlags(int value, int mask) {
        flags = flags & ~mask | value & mask;
    }

    public int propertyCount() {
        return properties.size();
    }

    public Set<String> propertyKeySet() {
        return properties.keySet();
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    /** A copy of this bond, with every field, between the given atoms. */
    MolBond copy(MolAtom a1, MolAtom a2) {
        MolBond copy = new MolBond(a1, a2);
        copy.flags = flags;
        copy.stereo = stereo;
        copy.properties.putAll(properties);
        return copy;
    }
}
