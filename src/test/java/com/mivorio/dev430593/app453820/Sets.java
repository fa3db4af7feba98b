/*
 * Keeps the list of set numbers that the parameterized screen tests run over, and turns it into
 * the one-element parameter rows their runner takes.
 */
package com.mivorio.dev430593.app453820;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast sets that the screen tests run for: a set joins by adding its number.
 */
final class Sets
{
    /**
     * Each number becomes one row in parameters(), in this order, so a test class fed by it runs
     * once per entry; a number listed twice would run that set twice.
     */
    static final int[] NUMBERS = { 11628, 11629, 11630, 11631, 11656, 11657, 11658, 11659, 11663, 13658, 13659, 13660, 13662, 14199, 14200, 14368, 14429, 15308, 15893, 15894, 15895, 15896, 18230, 18259, 18260, 18261, 18813, 19465, 19466, 19467, 19488, 19489, 19552, 20391, 20400, 20403, 21818, 25407, 26373, 30615, 30631, 30879, 30882, 31072 };

    private Sets()
    {
    }

    /**
     * The parameters of a ParameterizedRobolectricTestRunner test, one a set.
     */
    static List<Object[]> parameters()
    {
        List<Object[]> list = new ArrayList<>();
        for (int number : NUMBERS)
            list.add(new Object[] { number });
        return list;
    }
}
