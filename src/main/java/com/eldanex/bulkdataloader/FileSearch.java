package com.eldanex.bulkdataloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: FileSearch
 * </p>
 * 
 * <p>
 * Description: This class helps evaluates the filter criteria and retrieves the matched files. The search can be specified number of 
 * level deep also, To do that the depth parameter has to be specified with search method.
 * </p>
 */
public class 

FileSearch 
{

	public static final Log log = LogFactory
			.getLog(FileSearch.class);
	
	public static String[] getFileNames(File directory, String[] filters, int depthSearch)
	{
		CustomFilenameFilter filter = new CustomFilenameFilter(filters);
		
		File[] files = listFilesAsArray(directory, filter, depthSearch);
		String[] fileNames = new String[files.length];
		int index = 0;
		for (File file : files)
			fileNames[index++] = new String(file.getPath());
		return fileNames;
	}
	
	
	public static String[] getFileNames(File directory, FilenameFilter filter, int recurse) 
	{
		File[] files = FileSearch.listFilesAsArray(directory, filter, recurse);
		String[] fileNames = new String[files.length];
		int index = 0;
		for (File file : files)
			fileNames[index++] = new String(file.getPath());

		return fileNames;
	}
	
	
	/**
	 * Finds the files within a directory Finds all files within a directory and
	 * its sub directories.
	 */
	public static File[] listFilesAsArray(File directory, FilenameFilter filter, int recurse) 
	{
		Collection<File> files = listFiles(directory, filter, recurse);

		File[] arr = new File[files.size()];
		return files.toArray(arr);
	}

	/**
	 * Files are added only when the filter accepts their name, while directories are always
	 * descended into while recurse is above 0. With recurse 0 only the top level is listed, and
	 * with -1 there is no depth limit.
	 */
	private static Collection<File> listFiles(File directory, FilenameFilter filter, int recurse) 
	{
		// List of files / directories
		Vector<File> files = new Vector<File>();

		// Get files / directories in the directory
		File[] entries = directory.listFiles();
		
		log.debug(">>listFiles directory: " + directory.getAbsolutePath());
		
		// Go over entries
		if (entries != null) 
			for (File entry : entries) 
			{
				// If there is no filter or the filter accepts the file, add it to the list
				if ((filter == null || filter.accept(directory, entry.getName()))
						&& entry.isFile())
					files.add(entry);

				// If the recurse level is -1, or the entry is a directory and the recurse level is above 0
				if (recurse == -1 || (recurse > 0 && entry.isDirectory())) 
				{
					// Decrement the recurse level
					recurse--;
					// Add all children to the list of files
					files.addAll(listFiles(entry, filter, recurse < -1 ? -1 : recurse));
					// Increment the recurse level
					recurse++;
				}
			}
		return files;
	}

	public static void main(String[] args) 
	{
		TestWithFilterObjects();		
	}

	/**
	 * Manual check against a fixed local directory with depth 4.
	 */
	public static void TestWithFilterObjects() 
	{
		String[] filters = new String[] {  "*.log","*.java","*.XML","*.txt" };
		File directory = new File("C:\\sample");
		CustomFilenameFilter customFileNameFilter = new CustomFilenameFilter(filters);
		String[] files = FileSearch.getFileNames(directory, customFileNameFilter, 4);
		
		System.out.println("  files " + files.length);
		
		int index = 1;
		
		for (String f : files) 
			System.out.println ((index++) + f );

	}

	public static void TestWithFilterStrings() 
	{
		String[] filters = new String[] {  ".properties", ".pdf", ".doc" };
		File directory = new File("D:\\Projects");
		String[] files = FileSearch.getFileNames(directory, filters, 4);

		int index = 1;
		
		for (String f : files) 
			System.out.println ((index++) + f );
	}

}
