/*
 * Command-line entry that builds a DatabaseHelper, whose constructor reads the database
 * credentials, then fills the work queue, exiting with status 0 on success.
 */
package com.eldanex.server.tools.indexer;

import com.eldanex.common.exception.BaseTeamsException;

public class PopulateQueueNoVersionOne {
	
	public static void main(String[] args) {
		try {
			populateQueueNoVersionOne();
		}
		catch( BaseTeamsException bte ) {
			System.out.println( "Error populating workqueue: " + bte.getDebugMessage() );
			bte.printStackTrace();
			System.exit( 1 );
		}
		catch( Exception ex ) {
			System.out.println( "Error populating workqueue: " + ex.getMessage() );
			ex.printStackTrace();
			System.exit( 1 );
		}
		System.exit( 0 );
	}

	public static void populateQueueNoVersionOne() throws BaseTeamsException {
	  DatabaseHelper dbhelp = new DatabaseHelper();
	  dbhelp.populateWorkqueue();
	}
}
