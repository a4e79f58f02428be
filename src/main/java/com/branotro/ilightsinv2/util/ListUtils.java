/*
 * Splits a list into consecutive chunks of a fixed size.
 */
package com.branotro.ilightsinv2.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListUtils {
    /**
     * 10 items in chunks of 3 give [0,3), [3,6), [6,9) and [9,10). A chunk size below 1 becomes 1.
     * The chunks are subList views backed by listToSplit, so changing that list's size afterwards
     * invalidates them.
     */
    public static <T> List<List<T>> splitIntoChunks(int chunkSize, List<T> listToSplit){
        if(chunkSize<1){
            chunkSize = 1;
        }
        List<List<T>> result = new CopyOnWriteArrayList<>();
        int quotient = listToSplit.size() / chunkSize,startingIndex = 0;
        for(int i=0;i<=quotient;i++){
            if (i == quotient){
                result.add(listToSplit.subList(startingIndex,listToSplit.size()));
            } else {
                result.add(listToSplit.subList(startingIndex,startingIndex+chunkSize));
            }
            startingIndex += chunkSize;
        }

        //Check the last list if it has no element and if true, remove it
        List<T> lastList = result.get(result.size()-1);
        // Only the final chunk can be empty, which happens when the size divides evenly or the
        // list is empty. For example, 9 items in chunks of 3 leave [9,9), and an empty input
        // yields an empty result.
        if (lastList.size() == 0){
              result.remove(lastList);
        }

        return result;
    }
}
