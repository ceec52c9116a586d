package com.milelia.hector.util;

import java.util.List;

/**
 * Helpers treat a null list the same as an empty one.
 */
public class ListUtil
{
	private ListUtil(){}
	
	/**
	 * Returns the first item in the List or Null. 
	 * @param inv List
	 * @return first item or null if the list is empty 
	 */
	public static <T> T getFirst( List<T> inv )
	{
		// With a null default, an empty list and a null first element give the same result.
		return getFirst( inv, null );
	}

	/**
	 * Returns the last item in the List or Null. 
	 * @param inv List
	 * @return last item or null if the list is empty 
	 */
	public static <T> T getLast( List<T> inv )
	{
		return getLast( inv, null );
	}
	
/**
 * Returns the first item in the List or defaultValue if the list is empty.
 * @param inv List
 * @param defaultValue 
 * @return first item or defaultValue if the list is empty.
 */
	public static <T> T getFirst( List<T> inv, T defaultValue ) 
	{
		return !isEmpty(inv) ? inv.get( 0 ) : defaultValue;
	}
	
	/**
	 * Returns the last item in the List or defaultValue if the list is empty.
	 * @param inv List
	 * @param defaultValue  
	 * @return last item or defaultValue if the list is empty. 
	 */
	public static <T> T getLast( List<T> inv, T defaultValue ) 
	{
		// size() - 1 is only reached when the list is non-empty, so the index is never -1.
		return !isEmpty(inv) ? inv.get( inv.size() -1 ) : defaultValue;
	}
	
	/**
	 * Return true if List is null or empty 
	 * @param list
	 * @return if list is empty or null
	 */
	public static <T> boolean isEmpty(List<T> list)
	{
		return list == null || list.isEmpty(); 
	}
	
}
