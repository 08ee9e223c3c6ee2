/*
 * Holds fixed attribute id arrays and int positions into them, with no methods and no state that
 * changes. Reading code takes one array here as the set of ids to look up, then uses an index
 * constant to pick one entry's value from the result. Each index must therefore stay below the
 * length of the array it is paired with. The index values are bare positions: many repeat, such as
 * 0 or 5, so a value alone does not say which array it belongs to. Every array lists its ids in
 * ascending order, and the positions depend on that order staying as it is.
 */
package app.shared.ui.styleable;

/**
 * Styleable attribute id sets and the indices of their entries.
 */
public final class StyleableIds {
  /**
   * Each index is a constant variable, so the Java compiler copies its value into every class that
   * reads it. A changed number here reaches those classes only after they are recompiled as well.
   * Inserting or removing an id in an array shifts every later position by one: adding an id at
   * the front of a set moves an entry from position 4 to 5. Every index aimed past that point must
   * then change with it.
   */
  public static final int indexA = 5;
  public static final int indexA0 = 2;
  public static final int indexA2 = 4;
  public static final int indexA3 = 9;
  /**
   * Values from 42 to 62, such as this 45, fit only attrSetG3. With 63 entries it is the only
   * array here long enough. The next largest, attrSetH, has 42 entries, at positions 0 to 41.
   */
  public static final int indexA4 = 45;
  public static final int indexB = 6;
  public static final int indexB0 = 3;
  public static final int indexB1 = 0;
  public static final int indexB2 = 5;
  public static final int indexB3 = 10;
  public static final int indexB4 = 46;
  public static final int indexC = 7;
  public static final int indexC0 = 4;
  public static final int indexC1 = 1;
  public static final int indexC2 = 6;
  public static final int indexC3 = 12;
  public static final int indexC4 = 47;
  public static final int indexD = 8;
  public static final int indexD0 = 5;
  public static final int indexD1 = 2;
  public static final int indexD2 = 7;
  public static final int indexD3 = 14;
  public static final int indexD4 = 48;
  public static final int indexE = 9;
  public static final int indexE0 = 6;
  public static final int indexE2 = 8;
  public static final int indexE4 = 49;
  public static final int indexF = 10;
  public static final int indexF1 = 1;
  public static final int indexF2 = 9;
  public static final int indexF3 = 0;
  public static final int indexF4 = 50;
  public static final int indexG = 11;
  public static final int indexG0 = 0;
  public static final int indexG1 = 2;
  public static final int indexG4 = 51;
  public static final int indexH0 = 1;
  public static final int indexH1 = 3;
  /**
   * indexH2 and indexH3 both hold 0, like many constants below. Equal values mean the same slot
   * number in their own arrays, not the same attribute.
   */
  public static final int indexH2 = 0;
  public static final int indexH3 = 0;
  public static final int indexH4 = 52;
  public static final int indexI = 0;
  public static final int indexI1 = 4;
  public static final int indexI2 = 1;
  public static final int indexI3 = 1;
  public static final int indexI4 = 55;
  public static final int indexJ = 1;
  public static final int indexJ0 = 0;
  public static final int indexJ1 = 6;
  public static final int indexJ2 = 2;
  public static final int indexJ3 = 2;
  public static final int indexJ4 = 56;
  public static final int indexK = 2;
  public static final int indexK0 = 1;
  public static final int indexK1 = 7;
  public static final int indexK2 = 3;
  public static final int indexK3 = 3;
  public static final int indexK4 = 57;
  public static final int indexL = 3;
  public static final int indexL0 = 2;
  public static final int indexL1 = 8;
  public static final int indexL2 = 4;
  public static final int indexL3 = 4;
  public static final int indexL4 = 58;
  public static final int indexM = 4;
  public static final int indexM1 = 9;
  public static final int indexM2 = 5;
  public static final int indexM3 = 5;
  public static final int indexM4 = 59;
  public static final int indexN = 5;
  public static final int indexN0 = 0;
  public static final int indexN2 = 6;
  public static final int indexN3 = 6;
  public static final int indexN4 = 60;
  public static final int indexO = 6;
  public static final int indexO0 = 2;
  public static final int indexO1 = 0;
  public static final int indexO2 = 7;
  public static final int indexO3 = 7;
  public static final int indexO4 = 61;
  public static final int indexP = 7;
  public static final int indexP0 = 3;
  public static final int indexP1 = 1;
  public static final int indexP3 = 8;
  /**
   * 62 is the last position in attrSetG3, whose 63 entries run from 0 to 62. Using 63 there, or
   * using 62 with any shorter array, would throw ArrayIndexOutOfBoundsException.
   */
  public static final int indexP4 = 62;
  public static final int indexQ = 8;
  public static final int indexQ0 = 4;
  public static final int indexQ1 = 2;
  public static final int indexQ2 = 0;
  public static final int indexQ3 = 9;
  public static final int indexR = 9;
  public static final int indexR0 = 5;
  public static final int indexR1 = 3;
  public static final int indexR2 = 1;
  public static final int indexR3 = 10;
  public static final int indexR4 = 0;
  public static final int indexS = 10;
  public static final int indexS1 = 4;
  public static final int indexS2 = 2;
  public static final int indexS3 = 11;
  public static final int indexS4 = 1;
  public static final int indexT = 11;
  public static final int indexT0 = 0;
  public static final int indexT1 = 5;
  public static final int indexT2 = 3;
  public static final int indexT3 = 12;
  public static final int indexT4 = 2;
  public static final int indexU = 12;
  public static final int indexU0 = 1;
  public static final int indexU1 = 6;
  public static final int indexU2 = 4;
  public static final int indexU3 = 13;
  public static final int indexV = 13;
  public static final int indexV1 = 7;
  public static final int indexV2 = 5;
  public static final int indexV3 = 14;
  public static final int indexW = 14;
  public static final int indexW0 = 0;
  public static final int indexW1 = 8;
  public static final int indexW2 = 6;
  public static final int indexW3 = 15;
  public static final int indexX = 15;
  public static final int indexX1 = 9;
  public static final int indexX2 = 7;
  public static final int indexX3 = 16;
  public static final int indexY = 16;
  public static final int indexY0 = 0;
  public static final int indexY2 = 8;
  public static final int indexY3 = 17;
  public static final int indexZ = 17;
  public static final int indexZ0 = 1;
  public static final int indexZ1 = 0;
  public static final int indexZ2 = 9;
  public static final int indexZ3 = 18;
  /**
   * The Lower names continue after the Z group, and the series ending in 0 keeps climbing by one
   * per letter here. indexLowerA0, indexLowerB0 and indexLowerC0 are 18, 19 and 20, which again
   * fits only arrays with more than 20 entries.
   */
  public static final int indexLowerA0 = 18;
  public static final int indexLowerA2 = 1;
  public static final int indexLowerA3 = 10;
  public static final int indexLowerA4 = 19;
  public static final int indexLowerB = 0;
  public static final int indexLowerB0 = 19;
  public static final int indexLowerB1 = 0;
  public static final int indexLowerB3 = 11;
  public static final int indexLowerB4 = 20;
  public static final int indexLowerC = 1;
  public static final int indexLowerC0 = 20;
  public static final int indexLowerC1 = 1;
  public static final int indexLowerC2 = 0;
  public static final int indexLowerC3 = 12;
  public static final int indexLowerC4 = 21;
  public static final int indexLowerD = 2;
  public static final int indexLowerD0 = 21;
  public static final int indexLowerD1 = 2;
  public static final int indexLowerD2 = 1;
  public static final int indexLowerD3 = 13;
  public static final int indexLowerD4 = 22;
  public static final int indexLowerE = 3;
  public static final int indexLowerE0 = 22;
  public static final int indexLowerE3 = 14;
  public static final int indexLowerE4 = 23;
  public static final int indexLowerF = 4;
  public static final int indexLowerF0 = 23;
  public static final int indexLowerF1 = 0;
  public static final int indexLowerF2 = 0;
  public static final int indexLowerF3 = 15;
  public static final int indexLowerF4 = 24;
  public static final int indexLowerG = 5;
  public static final int indexLowerG0 = 24;
  public static final int indexLowerG2 = 1;
  public static final int indexLowerG3 = 16;
  public static final int indexLowerG4 = 25;
  public static final int indexLowerH = 6;
  public static final int indexLowerH0 = 25;
  public static final int indexLowerH1 = 0;
  public static final int indexLowerH3 = 17;
  public static final int indexLowerH4 = 26;
  public static final int indexLowerI = 7;
  public static final int indexLowerI0 = 26;
  public static final int indexLowerI1 = 1;
  public static final int indexLowerI2 = 0;
  public static final int indexLowerI3 = 18;
  public static final int indexLowerI4 = 27;
  public static final int indexLowerJ0 = 27;
  public static final int indexLowerJ1 = 2;
  public static final int indexLowerJ2 = 1;
  public static final int indexLowerJ3 = 19;
  public static final int indexLowerJ4 = 28;
  public static final int indexLowerK = 0;
  public static final int indexLowerK0 = 28;
  public static final int indexLowerK1 = 3;
  public static final int indexLowerK2 = 2;
  public static final int indexLowerK3 = 20;
  public static final int indexLowerK4 = 29;
  public static final int indexLowerL = 1;
  public static final int indexLowerL0 = 29;
  public static final int indexLowerL1 = 4;
  public static final int indexLowerL3 = 21;
  public static final int indexLowerL4 = 30;
  public static final int indexLowerM0 = 30;
  public static final int indexLowerM1 = 5;
  public static final int indexLowerM2 = 0;
  public static final int indexLowerM3 = 22;
  public static final int indexLowerM4 = 31;
  /**
   * indexLowerN, indexLowerO and indexLowerP run 0, 1 and 2, restarting the count used by
   * indexLowerK and indexLowerL. Names without a digit repeat small positions, so they suit short
   * arrays as well as long ones.
   */
  public static final int indexLowerN = 0;
  public static final int indexLowerN0 = 31;
  public static final int indexLowerN1 = 6;
  public static final int indexLowerN2 = 1;
  public static final int indexLowerN3 = 23;
  public static final int indexLowerN4 = 32;
  public static final int indexLowerO = 1;
  public static final int indexLowerO0 = 32;
  public static final int indexLowerO1 = 7;
  public static final int indexLowerO2 = 2;
  public static final int indexLowerO3 = 24;
  public static final int indexLowerO4 = 33;
  public static final int indexLowerP = 2;
  public static final int indexLowerP0 = 33;
  public static final int indexLowerP1 = 8;
  public static final int indexLowerP3 = 25;
  public static final int indexLowerP4 = 34;
  public static final int indexLowerQ = 3;
  public static final int indexLowerQ0 = 34;
  public static final int indexLowerQ1 = 9;
  public static final int indexLowerQ2 = 0;
  public static final int indexLowerQ4 = 35;
  public static final int indexLowerR = 4;
  public static final int indexLowerR0 = 35;
  public static final int indexLowerR1 = 10;
  public static final int indexLowerR3 = 0;
  public static final int indexLowerR4 = 36;
  public static final int indexLowerS = 5;
  public static final int indexLowerS0 = 36;
  public static final int indexLowerS1 = 11;
  public static final int indexLowerS2 = 0;
  public static final int indexLowerS3 = 1;
  public static final int indexLowerS4 = 37;
  public static final int indexLowerT = 6;
  public static final int indexLowerT0 = 37;
  public static final int indexLowerT1 = 12;
  public static final int indexLowerT3 = 2;
  public static final int indexLowerT4 = 38;
  public static final int indexLowerU0 = 39;
  public static final int indexLowerU1 = 13;
  public static final int indexLowerU2 = 0;
  public static final int indexLowerU3 = 3;
  public static final int indexLowerU4 = 39;
  /**
   * The series ending in 4 holds its largest values in this region, with indexLowerV4 at 40
   * climbing to indexLowerZ4 at 44. It rejoins indexA4 at 45 further up, so these too fit only
   * attrSetG3.
   */
  public static final int indexLowerV = 0;
  public static final int indexLowerV0 = 40;
  public static final int indexLowerV1 = 14;
  public static final int indexLowerV3 = 4;
  public static final int indexLowerV4 = 40;
  public static final int indexLowerW = 1;
  public static final int indexLowerW0 = 41;
  public static final int indexLowerW1 = 15;
  public static final int indexLowerW2 = 0;
  public static final int indexLowerW3 = 5;
  public static final int indexLowerW4 = 41;
  public static final int indexLowerX = 2;
  public static final int indexLowerX1 = 16;
  public static final int indexLowerX2 = 1;
  public static final int indexLowerX3 = 6;
  public static final int indexLowerX4 = 42;
  public static final int indexLowerY = 3;
  public static final int indexLowerY0 = 0;
  public static final int indexLowerY1 = 19;
  public static final int indexLowerY2 = 2;
  public static final int indexLowerY3 = 7;
  public static final int indexLowerY4 = 43;
  public static final int indexLowerZ = 4;
  public static final int indexLowerZ0 = 1;
  public static final int indexLowerZ1 = 20;
  public static final int indexLowerZ2 = 3;
  public static final int indexLowerZ3 = 8;
  public static final int indexLowerZ4 = 44;
  /**
   * Each set is its own array object, even where two sets hold the same ids. Its element order
   * fixes the positions that the index constants rely on. attrSetA has 8 entries, so any index
   * used with it must lie between 0 and 7.
   */
  public static final int[] attrSetA = { 16842964, 16843919, 16844096, 2130903371, 2130903391, 2130903612, 2130903613, 2130903886 };
  public static final int[] attrSetJ = { 2130903610, 2130903611 };
  public static final int[] attrSetM = { 2130903106, 2130903116, 2130903118, 2130903471, 2130903697, 2130903734, 2130904033 };
  /**
   * The same id sits at a different position in each set that holds it, so positions cannot be
   * reused across sets. In attrSetU, 2130903825 is at position 11. In attrSetE2 the same id is at
   * position 0.
   */
  public static final int[] attrSetU = { 16843840, 2130903114, 2130903125, 2130903126, 2130903127, 2130903128, 2130903129, 2130903131, 2130903132, 2130903133, 2130903450, 2130903825, 2130903828 };
  /**
   * attrSetH has 42 entries, so its valid positions run from 0 to 41. Its first seven ids are the
   * smaller numbers, which places every larger id at position 7 or later.
   */
  public static final int[] attrSetH = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903181, 2130903182, 2130903185, 2130903186, 2130903188, 2130903189, 2130903190, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196, 2130903197, 2130903198, 2130903203, 2130903204, 2130903205, 2130903207, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227, 2130903382, 2130903462, 2130903492, 2130903496, 2130903798, 2130903825, 2130903828, 2130903834, 2130903961, 2130903965 };
  public static final int[] attrSetX0 = { 2130903180, 2130903199, 2130903200, 2130903201, 2130903821, 2130903840, 2130903841 };
  public static final int[] attrSetF0 = { 2130903217, 2130903220 };
  public static final int[] attrSetI0 = { 2130903218, 2130903675, 2130903822 };
  public static final int[] attrSetM0 = { 2130903231, 2130903371, 2130903400, 2130903462, 2130903834, 2130903838 };
  public static final int[] attrSetS0 = { 2130903123, 2130903124 };
  /**
   * attrSetV0 holds one id, the same value as the first entry of attrSetS0. Only index 0 is valid
   * for it, while attrSetS0 also accepts 1.
   */
  public static final int[] attrSetV0 = { 2130903123 };
  public static final int[] attrSetX0Alt = { 2130903533, 2130903616 };
  public static final int[] attrSetA1 = { 16843017, 16843264, 2130903447 };
  public static final int[] attrSetE1 = { 16843296 };
  public static final int[] attrSetG1 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903114, 2130903115, 2130903302, 2130903371, 2130903491, 2130903493, 2130903494, 2130903495, 2130903497, 2130903498, 2130903798, 2130903825, 2130903828, 2130903888, 2130903889 };
  public static final int[] attrSetAUpper1 = { 2130903179, 2130903821, 2130903841 };
  public static final int[] attrSetEUpper1 = { 16843277, 2130903328, 2130903329, 2130903330, 2130903331, 2130903732, 2130903788, 2130904053, 2130904054, 2130904055 };
  public static final int[] attrSetNUpper1 = { 16843191, 16843192, 16843193, 16843194, 2130903517, 2130903526, 2130903527, 2130903534, 2130903535, 2130903539 };
  /**
   * attrSetYUpper1 and attrSetB2 hold identical contents in separate arrays. Each of them takes
   * positions 0 and 1, and a change to one set's entries leaves the other unchanged.
   */
  public static final int[] attrSetYUpper1 = { 2130903167, 2130904028 };
  public static final int[] attrSetB2 = { 2130903167, 2130904028 };
  public static final int[] attrSetE2 = { 2130903825, 2130903828 };
  public static final int[] attrSetH2 = { 16843958, 16844159, 2130903615 };
  /**
   * attrSetL2 shares its last two ids with attrSetH2 but starts with a smaller first id. Positions
   * 1 and 2 therefore name the same ids in both sets, while position 0 differs.
   */
  public static final int[] attrSetL2 = { 16842804, 16844159, 2130903615 };
  public static final int[] attrSetP2 = { 2130903728 };
  public static final int[] attrSetR2 = { 2130903675 };
  public static final int[] attrSetT2 = { 2130903130 };
  public static final int[] attrSetV2 = { 2130903297, 2130903298, 2130903299, 2130903300, 2130903301, 2130903303, 2130903304, 2130903305, 2130903306, 2130903307 };
  public static final int[] attrSetG2 = { 16843039, 2130903075, 2130903091, 2130903111, 2130903114, 2130903115, 2130903371, 2130903695 };
  /**
   * attrSetP2Upper has 26 entries, most of them consecutive ids, so its positions run from 0 to
   * 25. Because the order is ascending, the id at position 23 is the first one that follows a
   * skipped value.
   */
  public static final int[] attrSetP2Upper = { 2130903905, 2130903906, 2130903907, 2130903908, 2130903909, 2130903910, 2130903911, 2130903912, 2130903913, 2130903914, 2130903915, 2130903916, 2130903917, 2130903918, 2130903919, 2130903920, 2130903921, 2130903922, 2130903923, 2130903924, 2130903925, 2130903926, 2130903927, 2130903929, 2130903930, 2130903931 };
  /**
   * attrSetQ3 has 16 entries, giving valid positions 0 to 15. The twelve smaller ids come first,
   * so its four larger ids sit at positions 12 to 15.
   */
  public static final int[] attrSetQ3 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903437, 2130903445, 2130903936, 2130903964 };
  public static final int[] attrSetE3 = { 2130903962 };
  /**
   * attrSetG3 is the longest set, with 63 entries at positions 0 to 62. It is the only array that
   * the index values above 41 can address. Two ids it shares with attrSetU, 2130903825 and
   * 2130903828, fall far later here than in attrSetU.
   */
  public static final int[] attrSetG3 = { 16842766, 16842906, 16843088, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153, 2130903310, 2130903311, 2130903312, 2130903313, 2130903314, 2130903315, 2130903374, 2130903375, 2130903376, 2130903377, 2130903378, 2130903379, 2130903383, 2130903384, 2130903385, 2130903386, 2130903387, 2130903388, 2130903389, 2130903392, 2130903457, 2130903458, 2130903459, 2130903460, 2130903465, 2130903466, 2130903467, 2130903468, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903770, 2130903771, 2130903772, 2130903778, 2130903779, 2130903780, 2130903825, 2130903828, 2130903874, 2130903875, 2130903876, 2130903877, 2130903878, 2130903897, 2130903898, 2130903899 };
  /**
   * attrSetQ4 has three entries at positions 0 to 2. Its first id is also the first entry of
   * attrSetH and attrSetL2, so index 0 reaches that same id in all three sets.
   */
  public static final int[] attrSetQ4 = { 16842804, 2130903380, 2130903381 };
}
