package beldetia.automapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

class AutoMapperOldTest {

    @Test
    void refusesMoreThanTenReactants() {
        // Eleven reactant molecules, one more than the ten that the test name sets as the limit.
        RxnMolecule reaction = MCSBasedAutoMapperTest.rxn("C.C.C.C.C.C.C.C.C.C.C>>CCCCCCCCCCC");
        assertThrows(ReactionMappingException.class, () -> new AutoMapperOld().map(reaction));
    }

    @Test
    void completeStyleGivesUnpairedAtomsNumbersOfTheirOwn() throws ReactionMappingException {
        // methanol C0 O1, water O2 >> methanol C3 O4
        RxnMolecule reaction = MCSBasedAutoMapperTest.rxn("CO.O>>CO");
        AutoMapperOld mapper = new AutoMapperOld();
        // In COMPLETE style an unpaired atom still gets a positive number, and the loop below
        // checks that no other atom uses it.
        mapper.setMappingStyle(AutoMapperOld.COMPLETE);
        mapper.map(reaction);

        assertEquals(reaction.getAtom(0).getAtomMap(), reaction.getAtom(3).getAtomMap());
        assertEquals(reaction.getAtom(1).getAtomMap(), reaction.getAtom(4).getAtomMap());
        int water = reaction.getAtom(2).getAtomMap();
        assertTrue(water > 0);
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            assertTrue(i == 2 || reaction.getAtom(i).getAtomMap() != water);
        }

        // the bromines have no partner: their numbers from scoring one candidate must not stay for the next
        // C0 Br1 Br2 Br3 O4, water O5 >> methanol C6 O7
        reaction = MCSBasedAutoMapperTest.rxn("C(Br)(Br)(Br)O.O>>CO");
        // The same mapper instance maps the second reaction.
        mapper.map(reaction);
        assertEquals(reaction.getAtom(0).getAtomMap(), reaction.getAtom(6).getAtomMap());
        assertEquals(reaction.getAtom(4).getAtomMap(), reaction.getAtom(7).getAtomMap());
    }
}
