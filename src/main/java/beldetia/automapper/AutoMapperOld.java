package beldetia.automapper;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * Backtracking based reaction atom mapper.
 * Reactant atoms are assigned to product atoms of the same element and mass number,
 * the assignments are scored by comparing the bond patterns of both sides.
 */
class AutoMapperOld
{
	/**
	 * No matching is searched, only the unmapped atoms get new map numbers
	 */
	public static final int ORPHANS = 1;
	/**
	 * Map complete reaction
	 */
	public static final int COMPLETE = 2;
	/**
	 * Daylight type mapping
	 */
	public static final int DAYLIGHT = 3;
	/**
	 * Mapping only Changing atoms
	 */
	public static final int CHANGING = 4;

	public static final int UNKNOWN = 16;
	public static final int UNMAPPED = 17;
	public static final int EITHER = 18;
	/**
	 * Only changing atoms will be mapped.
	 * Beldetia - Changing atoms
	 */
	public static final int BELDETIA = 4;
	/**
	 * Daylight atom mapping type.
	 * Daylight - Matching atoms
	 */
	public static final int MATCHING = 3;

	/** Default mapping style */
	public static final int DEFAULT_MAPPING_STYLE = BELDETIA;

	/**
	 * FASTEST, STANDARD and BEST share the values 1, 2 and 3 with ORPHANS, COMPLETE and DAYLIGHT,
	 * and mappingStyle is compared against both sets, so the ORPHANS style also takes every
	 * FASTEST path.
	 */
	public static final int FASTEST = 1;
	public static final int STANDARD = 2;
	public static final int BEST = 3;

	/** Default mapping strategy for mapping reactions */
	public static final int DEFAULT_MAPPING_STRATEGY = STANDARD;

	/** Default complexity threshold */
	public static final double DEFAULT_COMPLEXITY_THRESHOLD = 1e30;

	/** Default number of steps before the auto mapper is abandoned */
	public static final long DEFAULT_STEP_LIMIT = 80000;

	public static final int STOP_UNKONW = 1;
	public static final int STOP_FOUND = 2;
	public static final int STOP_STEPLIMIT = 3;
	public static final int STOP_NOTFOUND = 4;
	public static final int STOP_TIMELIMIT = 5;
	public static final int STOP_BADARGSINMODFUNC = 6;

	/**
	 * Composite atom ids keep the fragment index above the low 10 bits and the atom index in them:
	 * fragment 2, atom 5 gives 2 * 1024 + 5 = 2053. Atom indices must stay below
	 * MAX_FRAGMENT_ATOM.
	 */
	private final static int MAX_FRAGMENT_ATOM_EXP = 10;
	private final static int MAX_FRAGMENT_ATOM = 1024; // 2^MAX_FRAGMENT_ATOM_EXP
	private final static int MAX_FRAGMENT = 10;
	private final static int MAX_MAP_STORED = 10;

	private final static int MAX_MAP_INDEX = 1023;

	/**
	 * Walks every atom of one side of the reaction, fragment by fragment. On the reactant side
	 * fragments come from sortedReactants, so reactant fragment ids throughout this class index
	 * that sorted order, not the reaction's own order.
	 */
	private class RxnMoleculeAtomIterator
	{

		private RxnMolecule react;
		private boolean reactantSide;
		private int fragId = -1;
		private int atomId = -1;

		public void setRxnMolecule(RxnMolecule m)
		{
			react = m;
			react.setGUIContracted(true);
			reset();
		}

		public void setReactantSide()
		{
			reactantSide = true;
		}

		public void setProductSide()
		{
			reactantSide = false;
		}
		
		public void setSide(boolean reactantSide) {
			this.reactantSide = reactantSide;
		}

		public void reset()
		{
			fragId = 0;
			atomId = 0;
		}

		public boolean hasNext()
		{
			if (fragId >= (reactantSide ? react.getReactantCount() : react
					.getProductCount()))
				return false;

			Molecule m = reactantSide ? sortedReactants[fragId] : react
					.getProduct(fragId);
			if (atomId < m.getAtomCount())
				return true;

			// fragments have at lest one atom ==>
			return fragId + 1 < (reactantSide ? react.getReactantCount() : react
					.getProductCount());
		}

		public int getFragId()
		{
			return fragId;
		}

		public int getAtomId()
		{
			return atomId;
		}

		public MolAtom getAtom()
		{
			return reactantSide ? sortedReactants[fragId].getAtom(atomId)
					: react.getProduct(fragId).getAtom(atomId);
		}

		public Molecule getFragment()
		{
			return reactantSide ? sortedReactants[fragId] : react
					.getProduct(fragId);
		}

		public void next()
		{
			Molecule m = reactantSide ? sortedReactants[fragId] : react
					.getProduct(fragId);
			atomId++;
			if (atomId == m.getAtomCount())
			{
				atomId = 0;
				fragId++;
			}
		}
	}

	private RxnMolecule reaction = null;

	private int mappingStyle = DEFAULT_MAPPING_STYLE;
	private boolean ignoreH = false;

	private final RxnMoleculeAtomIterator iterator;
	private final RxnMoleculeAtomIterator embeddedIterator;

	private int productAtomCount = 0;
	private int reactantAtomCount = 0;

	private int[][] preMappedAtoms = null;
	private int preMappedAtomCount = 0;
	private int preMappedReactantAtomCount = 0;

	private int[][] mcsMappedAtoms = null;
	private int mcsMappedAtomCount = 0;

	private boolean[] initialMapIndex = new boolean[MAX_MAP_INDEX];
	private boolean[] fixedMapIndex = new boolean[MAX_MAP_INDEX];

	private int currentSize = 0;
	private int size = 0;
	private int maxMapIndex = 0;

	private int currentMapIndex = -1;

	private double complexityThreshold = DEFAULT_COMPLEXITY_THRESHOLD;

	private int lastStopCause;

	private long stepCountLimit = DEFAULT_STEP_LIMIT;

	private boolean stepCountLimitReached = false;

	private long stepCount = 0;
	private long timeLimit = -1;

	private long startTime;

	/**
	 * state[i] picks one of baseNumber[i] candidate values for search position i; together they
	 * form a mixed-radix counter that next() advances.
	 */
	private int[] state = null;
	private int[] baseNumber = null;
	private boolean carry = false;
	private int pos = 0;

	/**
	 * A widow position has one extra last value, baseNumber - 1, meaning its reactant atom gets no
	 * product partner.
	 */
	private boolean[] isWidow = null;
	private int[] positionToReactantAtom = null;
	private int[][] valueToProductAtom = null;

	private int[][] productAtomMap = null;
	private int[][] reactantAtomMap = null;
	private int[] productAtoms = null;

	private int[] reactantMapMatrix = null;
	private int[] productMapMatrix = null;

	private int[][] maps = null;
	private float[] scores = null;
	private int storedMapsCount = 0;

	private long[] steps = null;

	private final BondClassifier ringFinder = new BondClassifier();

	/**
	 * Fill value for pairs never written, which are atoms in different fragments; like 8 it is not
	 * below 8, so calcScore counts it as no bond.
	 */
	private static final int WIDOWSCORE = 9;

	Molecule[] sortedReactants;

	public AutoMapperOld()
	{
		iterator = new RxnMoleculeAtomIterator();
		embeddedIterator = new RxnMoleculeAtomIterator();
		resetMapIndicesInUse();
	}

	/**
	 * set the mapping style to be used
	 * @param mappingStyle mapping style ORPHANS, COMPLETE, DAYLIGHT, or CHANGING 
	 */
	public void setMappingStyle(int mappingStyle)
	{
		this.mappingStyle = mappingStyle;
	}

	/** 
	 * defines whether hydrogens are taken into concideration <br>
	 * When ignoreH is true hydrogen atoms will not be mapped at all.
	 */

	public void setIgnoreH(boolean ignoreH)
	{
		this.ignoreH = ignoreH;
	}

	/**
	 * sets the maximum allowed complexity. 
	 * AutoMapper estimates the complexity at first. 
	 * If the estimation is over the complexity threshold 
	 * the mapping will be abandoned.
	 */
	public void setComplexityThreshold(float newThreshold)
	{
		complexityThreshold = newThreshold;
	}

	/**
	 * defines the number of steps before AutoMapper will abandon the mapping operation<br>
	 * The default is 80000. If maxNumberOfSteps is not positive there is no step limit,
	 * otherwise if it reaches the step count limits it will return with
	 * the best match found so far.
	 */
	public void setStepCountLimit(long maxNumberOfSteps)
	{
		stepCountLimit = maxNumberOfSteps;
	}

	/**
	 * defines the maximum amount of time
	 * the automapper has for finding the best map of a reaction. 
	 * If it reached the time limit it returns 
	 * with the best found map so far.
	 */
	public void setTimeLimit(long maxMilliseconds)
	{
		timeLimit = maxMilliseconds;
	}

	/**
	 * Sets the reaction and searches for the best scoring maps.
	 * The found maps are stored, use setMap to apply one of them to the atoms.
	 * 
	 * @param rm RxnMolecule
	 * @exception ReactionMappingException when the reaction is too big or too complex.
	 */

	public void setReaction(RxnMolecule rm) throws ReactionMappingException
	{
		setReactionWithoutMapping(rm);
		// The iterators must point at the new reaction before map() reads them.
		map();
	}

	/**
	 * Returns why AutoMapper has stopped searching for maps. <br>
	 * The possible values are:
	 * <ul>
	 *	<li>STOP_UNKONW = 1, </li>
	 *	<li>STOP_FOUND = 2,</li>
	 *	<li>STOP_STEPLIMIT = 3,</li>
	 *	<li>STOP_NOTFOUND = 4,</li>
	 *	<li>STOP_TIMELIMIT = 5</li>
	 * </ul>
	 */
	public int getlastStopCause()
	{
		return lastStopCause;
	}

	private void setReactionWithoutMapping(RxnMolecule rm)
			throws ReactionMappingException
	{
		// Per-fragment tables such as productAtomMap have MAX_FRAGMENT rows, so more fragments
		// would index past them.
		if (!(rm.getReactantCount() <= MAX_FRAGMENT && rm.getProductCount() <= MAX_FRAGMENT))
			throw new ReactionMappingException("RxnMolecule too big: "
					+ "at most " + MAX_FRAGMENT
					+ " reactants/products per reaction are allowed.");

		this.reaction = rm;
		iterator.setRxnMolecule(reaction);
		embeddedIterator.setRxnMolecule(reaction);
	}

	private void map() throws ReactionMappingException
	{

		startTime = System.currentTimeMillis();

		lastStopCause = STOP_UNKONW;

		init();
		if (stepCountLimitReached)
			lastStopCause = STOP_STEPLIMIT;

		// MAPPING/SEARCHING FOR MAPS
		if (size == 0 || productAtomCount == 0 || mappingStyle == FASTEST)
		{
			if (mappingStyle == DAYLIGHT)
				removeOrphanAndWidowMaps();
			saveMap(0f);

			lastStopCause = storedMapsCount > 0 ? STOP_FOUND : STOP_NOTFOUND;

		}
		else
		{

			carry = false;
			pos = 0;
			// Carry still set after next() means every combination has been tried.
			while (!carry && !stepCountLimitReached && !isInterrupted())
			{
				if (find())
				{
					float score = calcScore();
					saveMap(score);
					// stepCount also grows inside find() and good(), so the limit counts checks,
					// not complete assignments.
					stepCount++;
					stepCountLimitReached = stepCount > stepCountLimit
							&& stepCountLimit > 0;
					// The time limit is only checked after a complete assignment, so a search that
					// finds none runs until the step limit or exhaustion.
					if (timeLimit != -1
							&& (System.currentTimeMillis() - startTime) > timeLimit)
					{
						lastStopCause = STOP_TIMELIMIT;
						break;
					}
				}
				next();
			}

			// FINISHING
			if (mappingStyle == DAYLIGHT)
				removeOrphanAndWidowMaps();

			// A step limit overrides a time-limit cause set inside the loop.
			if (stepCountLimitReached)
				lastStopCause = STOP_STEPLIMIT;
			else if (timeLimit != -1
					&& (System.currentTimeMillis() - startTime) > timeLimit)
				lastStopCause = STOP_TIMELIMIT;
			if (lastStopCause == STOP_UNKONW)
				lastStopCause = storedMapsCount > 0 ? STOP_FOUND : STOP_NOTFOUND;

		}
	}

	private boolean isInterrupted()
	{
		// Thread.interrupted() clears the interrupt flag; cancellation surfaces as a
		// CancellationException, so this never returns true.
		if (Thread.interrupted())
		{
			throw new CancellationException("Reaction mapping was interrupted.");
		}
		return false;
	}

	public void setForbiddenMap(int mapId)
	{
		// mapId must be below MAX_MAP_INDEX. map() clears these marks after applying a map, so a
		// forbidden number holds for one mapping call only.
		initialMapIndex[mapId] = true;
		fixedMapIndex[mapId] = true;
	}

	/**
	 * Maps given reaction
	 * 
	 * @param reaction RxnMolecule
	 * @return the stop cause, see getlastStopCause
	 * @exception ReactionMappingException when no valid mapping is found.
	 */
	public int map(RxnMolecule reaction) throws ReactionMappingException
	{
		setReaction(reaction);
		// Throws only when nothing was saved, nothing was pre-mapped, both sides have atoms and
		// the style value equals 2 or 3.
		if (getMapCount() == 0
				&& preMappedAtomCount + mcsMappedAtomCount == 0
				&& productAtomCount != 0
				&& reactantAtomCount != 0
				&& (mappingStyle == STANDARD || mappingStyle == BEST))
			throw new ReactionMappingException("No valid mapping found.", null);

		setMap(0);
		resetMapIndicesInUse();

		return lastStopCause;
	}

	/**
	 * Maps given reaction
	 * 
	 * @param reaction RxnMolecule
	 * @param mapAlways apply the best map even if the search did not finish with STOP_FOUND
	 * @return the stop cause, see getlastStopCause
	 * @exception ReactionMappingException when no valid mapping is found.
	 */

	public int map(RxnMolecule reaction, boolean mapAlways)
			throws ReactionMappingException
	{
		setReaction(reaction);
		if (getMapCount() == 0 && preMappedAtomCount + mcsMappedAtomCount == 0
				&& productAtomCount != 0 && reactantAtomCount != 0
				&& (mappingStyle == STANDARD || mappingStyle == BEST))
			throw new ReactionMappingException("No valid mapping found.");

		// Without mapAlways, a search stopped by a limit leaves the atoms' map numbers untouched.
		if (mapAlways || lastStopCause == STOP_FOUND)
		{
			setMap(0);
			resetMapIndicesInUse();
		}
		return lastStopCause;

	}

	/**
	 * Maps given reaction
	 * 
	 * @param reaction RxnMolecule
	 * @exception ReactionMappingException when no valid mapping is found.
	 */
	public static void mapReaction(RxnMolecule reaction)
			throws ReactionMappingException
	{
		new AutoMapperOld().map(reaction);
	}

	/**
	 * Returns the founded maps count.
	 */
	public int getMapCount()
	{
		return storedMapsCount;
	}

	/**
	 * Sets the given map number for the reactants and the products. <br>
	 * 0 means the best found mapping.
	 * 
	 * @param mapId map number
	 */
	public void setMap(int mapId)
	{
		resetMapIndex();

		if (mappingStyle != FASTEST)
			setFullMap(mapId);

		// Daylight style leaves atoms without a partner unmapped.
		if (mappingStyle == DAYLIGHT)
			return;

		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			if (needsMap(ra))
				ra.setAtomMap(nextMapIndex(initialMapIndex));
		}

		iterator.setProductSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom pa = iterator.getAtom();

			if (needsMap(pa))
				pa.setAtomMap(nextMapIndex(initialMapIndex));
		}
		if (mappingStyle == CHANGING)
			removeNonChangingAtomMaps();
	}

	private void removeOrphanAndWidowMaps()
	{
		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			if (ra.getAtomMap() != 0
					&& findMappedProductAtom(ra.getAtomMap()) == -1)
				ra.setAtomMap(0);
		}

		iterator.setProductSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom pa = iterator.getAtom();
			if (pa.getAtomMap() != 0
					&& findMappedReactantAtom(pa.getAtomMap()) == -1)
				pa.setAtomMap(0);
		}
	}

	private boolean needsMap(MolAtom a)
	{
		return a.getAtomMap() == 0 && !(ignoreH && a.getAtno() == 1)
				&& a.getAtno() != 137;
	}

	private void setFullMap(int mapId)
	{
		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			// Numbers not recorded as pre-existing are wiped first, so applying another mapId does
			// not mix in numbers from the previous one.
			if (!initialMapIndex[ra.getAtomMap()])
				ra.setAtomMap(0);
		}

		iterator.setProductSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom pa = iterator.getAtom();
			if (!initialMapIndex[pa.getAtomMap()])
				pa.setAtomMap(0);
		}

		if (productAtomCount > 0 && reactantAtomCount > 0)
		{
			int[] map = maps[mapId];

			for (int i = 0; i < currentSize; i++)
			{
				// A widow on its last value has no partner and gets no number.
				if (isWidow[i] && map[i] == baseNumber[i] - 1)
					continue;

				int rFId = compositeIdToFragId(positionToReactantAtom[i]);
				int rAId = compositeIdToAtomId(positionToReactantAtom[i]);
				Molecule reactant = sortedReactants[rFId];
				// One fresh number per position, shared by the reactant atom and its partner.
				int mapIndex = nextMapIndex(initialMapIndex);
				MolAtom ra = reactant.getAtom(rAId);
				if (needsMap(ra))
					ra.setAtomMap(mapIndex);

				int pFId = compositeIdToFragId(valueToProductAtom[i][map[i]]);
				if (pFId != -1)
				{
					int pAId = compositeIdToAtomId(valueToProductAtom[i][map[i]]);
					Molecule product = reaction.getProduct(pFId);
					MolAtom pa = product.getAtom(pAId);

					if (needsMap(pa))
						pa.setAtomMap(mapIndex);
				}
			}
		}

		for (int i = 0; i < mcsMappedAtomCount; i++)
		{
			Molecule reactant = sortedReactants[compositeIdToFragId(mcsMappedAtoms[i][0])];
			int mapIndex = nextMapIndex(initialMapIndex);
			MolAtom ra = reactant.getAtom(compositeIdToAtomId(mcsMappedAtoms[i][0]));

			Molecule product = reaction.getProduct(compositeIdToFragId(mcsMappedAtoms[i][1]));
			MolAtom pa = product.getAtom(compositeIdToAtomId(mcsMappedAtoms[i][1]));

			ra.setAtomMap(mapIndex);
			pa.setAtomMap(mapIndex);
		}
	}

	private void removeNonChangingAtomMaps()
	{
		// Indexed by map number, so every map number present must be below maxMapIndex. Slot 0 is
		// never set, so unmapped atoms keep 0.
		boolean[] changingAtomMaps = new boolean[maxMapIndex];

		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			if (ra.getAtomMap() != 0
					&& isChangingAtom(iterator.getFragment(), iterator
							.getAtomId()))
				changingAtomMaps[ra.getAtomMap()] = true;
		}

		iterator.setProductSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom pa = iterator.getAtom();
			// Product atoms without a reactant partner count as changing.
			if (pa.getAtomMap() != 0
					&& findMappedReactantAtom(pa.getAtomMap()) == -1)
				changingAtomMaps[pa.getAtomMap()] = true;
		}

		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			int map = ra.getAtomMap();
			if (!changingAtomMaps[map])
				ra.setAtomMap(0);
		}

		iterator.setProductSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			int map = ra.getAtomMap();
			if (!changingAtomMaps[map])
				ra.setAtomMap(0);
		}

	}

	// Fills the internal reactant/product atom map tables from the current state,
	// atoms left unassigned get fresh map indices.
	private void setInternalMap()
	{
		clearInternalMaps();
		resetMapIndex();

		for (int i = 0; i < currentSize; i++)
		{
			if (isWidow[i] && state[i] == baseNumber[i] - 1)
				continue;

			int rFId = compositeIdToFragId(positionToReactantAtom[i]);
			int rAId = compositeIdToAtomId(positionToReactantAtom[i]);
			int mapIndex = nextMapIndex(fixedMapIndex);

			reactantAtomMap[rFId][rAId] = mapIndex;

			int pFId = compositeIdToFragId(valueToProductAtom[i][state[i]]);
			if (pFId != -1)
			{
				int pAId = compositeIdToAtomId(valueToProductAtom[i][state[i]]);
				productAtomMap[pFId][pAId] = mapIndex;
			}
		}

		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			int rFId = iterator.getFragId();
			int rAId = iterator.getAtomId();
			if (reactantAtomMap[rFId][rAId] == 0)
				reactantAtomMap[rFId][rAId] = nextMapIndex(fixedMapIndex);
		}

		iterator.setProductSide();

		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			int pFId = iterator.getFragId();
			int pAId = iterator.getAtomId();

			if (productAtomMap[pFId][pAId] == 0)
				productAtomMap[pFId][pAId] = nextMapIndex(fixedMapIndex);
		}
	}

	private void clearInternalMaps()
	{
		for (int i = 0; i < MAX_FRAGMENT; i++)
		{
			for (int j = 0; j < productAtomCount; j++)
			{
				if (!fixedMapIndex[productAtomMap[i][j]])
					productAtomMap[i][j] = 0;
			}
			for (int j = 0; j < reactantAtomCount; j++)
			{
				if (!fixedMapIndex[reactantAtomMap[i][j]])
					reactantAtomMap[i][j] = 0;
			}
		}
	}

	private void resetMapIndicesInUse()
	{
		for (int i = 0; i < MAX_MAP_INDEX; i++)
		{
			initialMapIndex[i] = false;
			fixedMapIndex[i] = false;
		}
	}

	private boolean isChangingAtom(Molecule reactant, int reacAtomIndex)
	{
		int atomMap = reactant.getAtom(reacAtomIndex).getAtomMap();
		// findMappedProductAtom leaves embeddedIterator on the matching product atom, and the
		// getFragment() call below relies on that position, so no other embeddedIterator walk may
		// come in between.
		int prodAtomIndex = findMappedProductAtom(atomMap);
		if (prodAtomIndex == -1)
			return true; // if don't have a map number have decomposition
		
		prodAtomIndex = compositeIdToAtomId(prodAtomIndex);
		Molecule product = embeddedIterator.getFragment();
		
		// Non chaingig atoms have the same neighbouring patern.
		
		// 1. have the same total bond count
		if (reactant.getAtom(reacAtomIndex).getBondCount() != product.getAtom(prodAtomIndex).getBondCount())
			return true;
		
		// Bond types are used as array indices here, so they must stay below 15.
		final int MAX_BT = 15;
		// 2. contains the same number of different bond types:
		//    bo = 1,2,3 ...
		int[] reacBonds = new int[MAX_BT];
		int maxBondType = countBondsByOrder(reactant, reacAtomIndex, reacBonds);
		int[] prodBonds = new int[MAX_BT];
		countBondsByOrder(product, prodAtomIndex, prodBonds);
		// Total bond counts are already equal, so a higher order present only on the product side
		// would lower some count up to the reactant's maximum; checking up to that maximum is
		// enough.
		for (int i = 0; i <= maxBondType; i++)
			if (reacBonds[i] != prodBonds[i])
				return true;

		// Assumes at most 8 bonds per atom. Unused tail slots stay 0 on both sides and the bond
		// counts are equal, so comparing all 8 slots compares only real neighbours.
		final int MAX_BONDCOUNT = 8;

		int[] reacAtomNeighs = new int[MAX_BONDCOUNT];
		getNeighsSortedByType(reactant, reacAtomIndex, reacAtomNeighs);
		int[] prodAtomNeighs = new int[MAX_BONDCOUNT];
		getNeighsSortedByType(product, prodAtomIndex, prodAtomNeighs);
		
		// 3. have the same atoms, not dislocated.
		for (int i = 0; i < MAX_BONDCOUNT; i++)
			if (reacAtomNeighs[i] != prodAtomNeighs[i])
				return true;
			
		int[] reacAtomMaps = new int[MAX_BONDCOUNT];
		getNeighsSortedByMap(reactant, reacAtomIndex, reacAtomMaps);
		int[] prodAtomMaps = new int[MAX_BONDCOUNT];
		getNeighsSortedByMap(product, prodAtomIndex, prodAtomMaps);
		
		// 4. their map have the same numbers,  not dislocated.			
		for (int i = 0; i < MAX_BONDCOUNT; i++)
			if (reacAtomMaps[i] != prodAtomMaps[i])
				return true;

		return false;
	}
	
	/** Sets elements of bondCounts to the number of bonds atomIndex atom 
	 * has by bond order using it as a hash table (index is the bond order) <br>
	 *  
	 * @return maximum bond order 
	 */
	private static int countBondsByOrder(Molecule fragment, int atomIndex, int[] bondCounts)
	{
		int maxBondType = 0;
		
		MolAtom atom = fragment.getAtom(atomIndex);
		for (int i=0; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			bondCounts[b.getType()]++;
			if (b.getType() > maxBondType)
				maxBondType = b.getType();
		}
		return maxBondType;
	}
	
	/** Sets elements of atomTypes to the atoms neighbours
	 * of atomIndex atom ordered by their type numbers   */
	private static void getNeighsSortedByType(Molecule fragment, int atomIndex, int[] atomTypes)
	{
		MolAtom atom = fragment.getAtom(atomIndex);
		for (int i=0; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			MolAtom neigh = b.getAtom1() == fragment.getAtom(atomIndex) ? b.getAtom2() : b.getAtom1();
			atomTypes[i] = neigh.getAtno();
		}
		// Only the filled prefix is sorted, so the trailing zeros keep their place.
		Arrays.sort(atomTypes, 0, atom.getBondCount());
	}

	/** Sets elements of atomMaps to the map numbers 
	 * of atomIndex atom's neighbours ordered by their map numbers   */
	private static void getNeighsSortedByMap(Molecule fragment, int atomIndex, int[] atomMaps)
	{
		MolAtom atom = fragment.getAtom(atomIndex);
		for (int i=0; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			// The neighbour is picked by map number, not identity, so the atom and its neighbour
			// must carry different map numbers.
			MolAtom neigh = b.getAtom1().getAtomMap() == atom.getAtomMap() ? b.getAtom2() : b.getAtom1();
			atomMaps[i] = neigh.getAtomMap();
		}
		Arrays.sort(atomMaps, 0, atom.getBondCount());
	}

	// CORE ALGORITHM

	// Advances the position while the partial assignment stays valid.
	// Returns true if a complete valid assignment has been reached.

	private boolean find()
	{
		// Steps back one so the loop re-checks the position next() just changed, or position 0 on
		// the first call.
		pos--;
		boolean found = true;

		// Stops at the first conflicting position; next() then advances that position, skipping
		// every completion of the conflicting prefix. Positions after it are always 0 here.
		while (found && pos != currentSize - 1 && !stepCountLimitReached)
		{
			pos++;
			stepCount++;
			stepCountLimitReached = stepCount > stepCountLimit
					&& stepCountLimit > 0;
			found = good();
		}
		return found;
	}

	private boolean good()
	{
		stepCount++;

		// no product candidate for this reactant atom
		if (baseNumber[pos] == 0)
			return true;

		// NON existed atom match to the widow
		if (baseNumber[pos] - 1 == state[pos] && isWidow[pos])
			return true;

		// the product atom must not be used at an earlier position
		for (int i = 0; i < pos; i++)
		{
			if (isWidow[i] && state[i] == baseNumber[i] - 1)
				continue;

			try
			{
				if (valueToProductAtom[i][state[i]] == valueToProductAtom[pos][state[pos]])
					return false;
			}
			catch (ArrayIndexOutOfBoundsException e)// when widows appear
			{
				return false;
			}
		}

		return true;
	}

	private void next()
	{
		carry = true;
		while (carry && pos != -1)
		{
			// Odometer step: a position on its last value wraps to 0 and carries to the one
			// before, and pos ends on the position that was increased, where find() resumes. Bases
			// 2, 3 with state 0, 2 become 1, 0.
			if (state[pos] == baseNumber[pos] - 1)
			{

				state[pos] = 0;
				pos--;
			}
			else
			{

				state[pos] = state[pos] + 1;
				carry = false;
			}
		}
	}

	// SCORING FUNCTION

	private float calcScore()
	{
		// Every atom gets a map number first, because setMapMatrix indexes by map number minus 1.
		setInternalMap();

		float score = 0;

		calcReactantMapMatrix();
		calcProductMapMatrix();

		// One point off for every map-number pair whose bond type differs between the two sides.
		for (int i = 0; i < reactantMapMatrix.length; i++)
			if (productMapMatrix[i] != reactantMapMatrix[i])
				score--;

		int j;

		int bondScore = 0;

		// compare the bond counts of each map index on both sides
		for (int i = 0; i < maxMapIndex; i++)
		{
			int rc = 0;
			int pc = 0;
			for (j = 0; j < i; j++)
			{
				// Row i holds the pairs (i, j < i) at i * (i - 1) / 2 + j; the second loop reads
				// the pairs (j > i, i) from later rows.
				pc += (productMapMatrix[i * (i - 1) / 2 + j] < 8) ? 1
						: 0;
				rc += (reactantMapMatrix[i * (i - 1) / 2 + j] < 8) ? 1
						: 0;
			}

			for (j = i + 1; j < maxMapIndex; j++)
			{
				pc += (productMapMatrix[j * (j - 1) / 2 + i] < 8) ? 1
						: 0;
				rc += (reactantMapMatrix[j * (j - 1) / 2 + i] < 8) ? 1
						: 0;
			}

			bondScore += Math.abs(pc - rc);
		}
		return score - bondScore;

	}

	private void calcReactantMapMatrix()
	{
		calcMapMatrix(true);
	}

	private void calcProductMapMatrix()
	{
		calcMapMatrix(false);
	}

	private void calcMapMatrix(boolean reactantSide)
	{
		clearMapMatrix(reactantSide);

		int fragCount = reactantSide ? reaction.getReactantCount() : reaction
				.getProductCount();
		for (int fId = 0; fId < fragCount; fId++)
		{
			Molecule frag = reactantSide ? sortedReactants[fId]
					: reaction.getProduct(fId);
			BondTable bTab = frag.getBondTable();
			for (int i = 0; i < bTab.getAtomCount(); i++)
				for (int j = 0; j < i; j++)
				{
					int edgeIndex = bTab.getBondIndex(i, j);
					// 8 marks non-bonded atom pairs within the same fragment
					int bt = edgeIndex == -1 ? 8 : frag.getBond(
							edgeIndex).getFlags()
							& 15;
					setMapMatrix(reactantSide, fId, i, j, bt);
				}
		}

	}

	private void clearMapMatrix(boolean reactantSide)
	{

		int[] mat = reactantSide ? reactantMapMatrix : productMapMatrix;

		for (int i = 0; i < mat.length; i++)
			mat[i] = WIDOWSCORE;
	}

	private void setMapMatrix(boolean reactantSide, int fragmentId, int atom1,
			int atom2, int type)
	{
		int[][] maps = reactantSide ? reactantAtomMap : productAtomMap;
		int mapOfAtom1 = maps[fragmentId][atom1];
		int mapOfAtom2 = maps[fragmentId][atom2];

		int[] mapMatrix = reactantSide ? reactantMapMatrix : productMapMatrix;

		// Both map numbers become zero-based and the larger one picks the row of the lower
		// triangle: maps 5 and 3 become 4 and 2, stored at 4 * 3 / 2 + 2 = 8.
		if (--mapOfAtom1 < --mapOfAtom2)
			mapMatrix[mapOfAtom2 * (mapOfAtom2 - 1) / 2 + mapOfAtom1] = type;
		else
			mapMatrix[mapOfAtom1 * (mapOfAtom1 - 1) / 2 + mapOfAtom2] = type;
	}

	// SAVING MAPS

	private void saveMap(float score)
	{
		// When full, the last and lowest-scored entry is dropped first, so the new map always gets
		// a slot.
		if (storedMapsCount == MAX_MAP_STORED)
			storedMapsCount--;

		// find index of first map
		// with at lest the same score
		
		int index = 0;
		// Stops at the first score not greater than the new one, so a new map goes ahead of older
		// maps with an equal score.
		while (index < storedMapsCount && scores[index] > score)
			index++;

		// move maps down
		for (int j = storedMapsCount; j > index; j--)
		{
			scores[j] = scores[j - 1];
			steps[j] = steps[j - 1];
			System.arraycopy(maps[j - 1], 0, maps[j], 0, maps[j - 1].length);
		}

		scores[index] = score;
		steps[index] = stepCount;
		System.arraycopy(state, 0, maps[index], 0, state.length);
		storedMapsCount++;
	}

	private void init() throws ReactionMappingException
	{
		storedMapsCount = 0; // clear the also previous step maps

		// INIT PROBLEM VALUES
		preMappedAtomCount = 0;
		mcsMappedAtomCount = 0;
		maxMapIndex = 0;

		preMappedReactantAtomCount = 0;
		currentSize = 0;
		size = 0;

		currentMapIndex = -1;

		storedMapsCount = 0;

		stepCount = 0;
		stepCountLimitReached = false;

		// allow sorting at the current reaction
		sortedReactants = sortReactants();

		calcProblemSize();
		// Array sizes come from calcProblemSize, and findMappedAtoms writes into these arrays, so
		// this order is fixed.
		alloc();

		startTime = System.currentTimeMillis();
		findMappedAtoms();

		// Excludes pre-mapped reactant atoms; the loop below also drops atoms without any
		// candidate product atom.
		size = reactantAtomCount - preMappedReactantAtomCount
				- mcsMappedAtomCount;

		if ((mappingStyle != FASTEST) && size != 0 && productAtomCount != 0)
		{
			iterator.setReactantSide();

			for (iterator.reset(); iterator.hasNext(); iterator.next())
			{
				int cId = idsToCompositeId(iterator.getFragId(), iterator
						.getAtomId());
				MolAtom ra = iterator.getAtom();
				if (!isReactantAtomMapped(cId) && ra.isMappable()
						&& !addAtomToBacktracking(cId, ra))
					size--;
			}
			double cmplx = estimatedComplexity();
			if (cmplx > complexityThreshold)
				throw new ReactionMappingException("Reaction is too complex to "
						+ "be automapped. Complexity score is " + cmplx
						+ " allowed threshold is " + complexityThreshold);
		}
	}

	private double estimatedComplexity()
	{
		// Product of the candidate counts, the number of states the counter can visit: counts 2,
		// 3, 3 give 18. Kept in double so large products do not overflow.
		double complexity = 1;
		for (int i = 0; i < currentSize; i++)
			complexity *= baseNumber[i];
		return complexity;
	}

	private void findMappedAtoms()
	{

		preMappedAtomCount = 0;
		preMappedReactantAtomCount = 0;

		int i, j;
		for (i = 0; i < reactantAtomMap.length; i++)
		{
			for (j = 0; j < reactantAtomMap[i].length; j++)
				reactantAtomMap[i][j] = 0;
		}
		for (i = 0; i < productAtomMap.length; i++)
		{
			for (j = 0; j < productAtomMap[i].length; j++)
				productAtomMap[i][j] = 0;
		}

		// find mapped reactant atoms
		iterator.setReactantSide();

		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			int mapIndex = iterator.getAtom().getAtomMap();
			if (mapIndex != 0)
			{
				// -1 when no product atom carries this number; the reactant atom is still recorded
				// as pre-mapped.
				int productAtomIndex = findMappedProductAtom(mapIndex);

				preMappedAtoms[preMappedAtomCount][0] = idsToCompositeId(
						iterator.getFragId(), iterator.getAtomId()); // reactantAtomCompositeIndex
				preMappedAtoms[preMappedAtomCount][1] = productAtomIndex; // product atom composite index

				preMappedAtomCount++;
				preMappedReactantAtomCount++;

				initialMapIndex[mapIndex] = true;
				fixedMapIndex[mapIndex] = true;

				reactantAtomMap[iterator.getFragId()][iterator.getAtomId()] = mapIndex;

				if (productAtomIndex != -1)
					productAtomMap[compositeIdToFragId(productAtomIndex)][compositeIdToAtomId(productAtomIndex)] = mapIndex;
			}
		}

		// find mapped product atoms

		iterator.setProductSide();

		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			int mapIndex = iterator.getAtom().getAtomMap();
			int cId = idsToCompositeId(iterator.getFragId(), iterator
					.getAtomId());

			// Product atoms already recorded as partners in the reactant pass are skipped, so each
			// pre-mapped pair appears once.
			if (mapIndex != 0 && !isProductAtomMapped(cId))
			{
				preMappedAtoms[preMappedAtomCount][0] = -1;
				preMappedAtoms[preMappedAtomCount][1] = cId;

				preMappedAtomCount++;

				initialMapIndex[mapIndex] = true;
				fixedMapIndex[mapIndex] = true;

				productAtomMap[iterator.getFragId()][iterator.getAtomId()] = mapIndex;
			}
		}
	}

	private int findMappedProductAtom(int mapIndex)
	{
		embeddedIterator.setProductSide();

		return findMappedAtom(mapIndex);
	}

	private int findMappedAtom(int mapIndex)
	{
		for (embeddedIterator.reset(); embeddedIterator.hasNext(); embeddedIterator
				.next())
			if (embeddedIterator.getAtom().getAtomMap() == mapIndex)
				return idsToCompositeId(embeddedIterator.getFragId(),
						embeddedIterator.getAtomId());
		return -1;
	}

	private int findMappedReactantAtom(int mapIndex)
	{
		embeddedIterator.setReactantSide();

		return findMappedAtom(mapIndex);
	}

	private boolean isReactantAtomMapped(int compositeId)
	{
		return isAtomMapped(compositeId, 0);
	}

	private boolean isProductAtomMapped(int compositeId)
	{
		return isAtomMapped(compositeId, 1);
	}

	private boolean isAtomMapped(int compositeId, int side)
	{
		for (int i = 0; i < preMappedAtomCount; i++)
			if (preMappedAtoms[i][side] == compositeId)
				return true;

		for (int i = 0; i < mcsMappedAtomCount; i++)
			if (mcsMappedAtoms[i][side] == compositeId)
				return true;

		return false;
	}

	/**
	 * Returns a sorted Array
	 * Firstly contains the Fragments which contains ring/rings.
	 * Secondly contains the Fragments which don't contains ring/rings.
	 * This Array will represents the ordering of the Reactiants.
	 */
	private Molecule[] sortReactants()
	{
		Molecule[] sortedReactants = new Molecule[reaction.getReactantCount()];
		int si = 0;

		for (int i = 0; i < sortedReactants.length; i++)
		{
			Molecule ri = reaction.getReactant(i);
			if (containsRing(ri))
				sortedReactants[si++] = ri;
		}

		for (int i = 0; i < sortedReactants.length; i++)
		{
			Molecule ri = reaction.getReactant(i);
			if (!containsRing(ri))
				sortedReactants[si++] = ri;
		}

		return sortedReactants;

	}

	private boolean addAtomToBacktracking(int compositeId, MolAtom ra)
	{
		int atomNumber = ra.getAtno();
		int atomMassno = ra.getMassno();

		int atomCount = 0;

		embeddedIterator.setProductSide();

		for (embeddedIterator.reset(); embeddedIterator.hasNext(); embeddedIterator
				.next())
		{
			MolAtom pa = embeddedIterator.getAtom();
			// Candidates are unmapped, mappable product atoms with the same atomic number and mass
			// number.
			if (!(pa.getAtno() == atomNumber && pa.getMassno() == atomMassno))
				continue;
			int compId = idsToCompositeId(embeddedIterator.getFragId(),
					embeddedIterator.getAtomId());
			if (isProductAtomMapped(compId) || !pa.isMappable())
				continue;
			productAtoms[atomCount++] = compId;
		}

		// Widow when there are more unmapped reactant atoms than product atoms of this element and
		// mass: 3 reactant C against 2 product C give 2 candidates plus the no-partner value.
		boolean isWi = getAtomCount(atomNumber, atomMassno, false) > getAtomCount(
				atomNumber, atomMassno, true);

		// A reactant atom without candidates gets no search position; the caller then decrements
		// size.
		if (atomCount == 0)
			return false;
		if (isWi)
			atomCount++; // the last value of a widow is no product atom

		// This local pos is only the insertion slot. Positions stay ordered by ascending
		// baseNumber, the new one going before the first equal or larger entry.
		int pos = 0;
		while (pos < currentSize && baseNumber[pos] < atomCount)
			pos++;

		// shift down the 
		// arrays/matrices

		for (int i = currentSize; i > pos; i--)
		{
			baseNumber[i] = baseNumber[i - 1];
			isWidow[i] = isWidow[i - 1];
			positionToReactantAtom[i] = positionToReactantAtom[i - 1];

			System.arraycopy(valueToProductAtom[i - 1], 0,
					valueToProductAtom[i], 0, valueToProductAtom[i - 1].length);
		}

		// assign the new values to the place

		isWidow[pos] = isWi;
		baseNumber[pos] = atomCount;
		positionToReactantAtom[pos] = compositeId;

		// The widow's extra value has no product atom copied.
		System.arraycopy(productAtoms, 0, valueToProductAtom[pos], 0, atomCount
				- (isWi ? 1 : 0));

		currentSize++;

		return true;
	}

	private void resetMapIndex()
	{
		currentMapIndex = 0;
	}

	private int nextMapIndex(boolean[] inUse)
	{
		currentMapIndex++;
		// Skips 0 and numbers in use; after resetMapIndex the first number returned is at least 1.
		while (inUse[currentMapIndex] || currentMapIndex == 0)
			currentMapIndex++;

		return currentMapIndex;
	}

	private int getAtomCount(int atomNumber, int atomMassno, boolean product)
	{
		int atomCount = 0;

		// setSide takes true for the reactant side, hence the negation.
		embeddedIterator.setSide(!product);

		embeddedIterator.reset();
		while (embeddedIterator.hasNext())
		{
			MolAtom atom = embeddedIterator.getAtom();
			if (atom.getAtno() == atomNumber
					&& atom.getMassno() == atomMassno
					&& !isAtomMapped(idsToCompositeId(embeddedIterator
							.getFragId(), embeddedIterator.getAtomId()), product ? 1
							: 0))
				atomCount++;

			embeddedIterator.next();
		}

		return atomCount;
	}

	private static int idsToCompositeId(int fragmentIndex, int atomIndex)
	{
		return (fragmentIndex << MAX_FRAGMENT_ATOM_EXP) + atomIndex;
	}

	private static int compositeIdToFragId(int compositeIndex)
	{
		return compositeIndex >> MAX_FRAGMENT_ATOM_EXP;
	}

	private static int compositeIdToAtomId(int compositeIndex)
	{
		return compositeIndex & (MAX_FRAGMENT_ATOM - 1);
	}

	private void calcProblemSize()
	{

		reactantAtomCount = 0;
		int reacFragId;
		for (reacFragId = 0; reacFragId < reaction.getReactantCount(); reacFragId++)
		{
			Molecule reactant = sortedReactants[reacFragId];
			reactantAtomCount += reactant.getAtomCount();
		}

		productAtomCount = 0;
		int prodFragId;
		for (prodFragId = 0; prodFragId < reaction.getProductCount(); prodFragId++)
		{
			Molecule product = reaction.getProduct(prodFragId);
			productAtomCount += product.getAtomCount();
		}

		iterator.setReactantSide();
		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom ra = iterator.getAtom();
			if (ra.getAtomMap() > maxMapIndex)
				maxMapIndex = iterator.getAtom().getAtomMap();
		}

		iterator.setProductSide();

		for (iterator.reset(); iterator.hasNext(); iterator.next())
		{
			MolAtom pa = iterator.getAtom();
			if (pa.getAtomMap() > maxMapIndex)
				maxMapIndex = iterator.getAtom().getAtomMap();
		}

		// Leaves room for one fresh number per atom above the highest existing one, plus one so
		// the number itself can index arrays: highest 5 with 6 reactant and 7 product atoms gives
		// 19.
		maxMapIndex += productAtomCount + reactantAtomCount + 1;
	}

	private boolean containsRing(Molecule m)
	{
		// classify must run on m before isRingAtom is asked.
		ringFinder.classify(m);
		for (int i = 0; i < m.getAtomCount(); i++)
			if (ringFinder.isRingAtom(i))
				return true;

		return false;
	}

	private void alloc()
	{
		// One entry per pair of distinct map numbers: maxMapIndex 19 gives 171 entries.
		int mapMatSize = maxMapIndex * (maxMapIndex - 1) / 2;

		state = new int[reactantAtomCount];
		baseNumber = new int[reactantAtomCount];
		isWidow = new boolean[reactantAtomCount];
		positionToReactantAtom = new int[reactantAtomCount];
		// One extra column per position for the widow's no-partner value.
		valueToProductAtom = new int[reactantAtomCount][productAtomCount + 1];

		productAtomMap = new int[MAX_FRAGMENT][productAtomCount];
		reactantAtomMap = new int[MAX_FRAGMENT][reactantAtomCount];
		productAtoms = new int[productAtomCount];

		maps = new int[MAX_MAP_STORED][reactantAtomCount];
		preMappedAtoms = new int[maxMapIndex][2];
		mcsMappedAtoms = new int[reactantAtomCount][2];
		scores = new float[MAX_MAP_STORED];
		steps = new long[MAX_MAP_STORED];

		reactantMapMatrix = new int[mapMatSize];
		productMapMatrix = new int[mapMatSize];
	}
}
