/*
 * A checked exception that carries no message or cause of its own.
 */
package com.eldanex.bulkdataloader.exceptions;

public class XMLParsingException extends Exception
{

    public XMLParsingException()
    {

    }

}
