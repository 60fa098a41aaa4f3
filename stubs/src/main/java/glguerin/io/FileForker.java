// Stand-in for glguerin.io.FileForker of Gregory Guerin's MacBinary library (not on Maven Central): members the server calls only.
package glguerin.io;

/**
 * Writes the forks of decoded Macintosh files; the class used to make forkers is a static setting.
 */
public abstract class FileForker
{
	private static Class<?> factoryClass;

	/**
	 * Names the class that makes forkers.
	 */
	public static void SetFactoryClass(Class<?> forkerClass)
	{
		factoryClass = forkerClass;
	}

	static Class<?> getFactoryClass()
	{
		return factoryClass;
	}
}
