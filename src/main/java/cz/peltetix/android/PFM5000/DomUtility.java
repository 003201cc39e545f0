/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package cz.peltetix.android.PFM5000;

public class DomUtility
{ 
}
