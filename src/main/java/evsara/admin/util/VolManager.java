/*
 * Declares an empty public class with no fields or methods.
 */
package evsara.admin.util;

public class VolManager
{
}
