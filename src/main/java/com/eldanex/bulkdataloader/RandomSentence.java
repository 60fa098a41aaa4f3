package com.eldanex.bulkdataloader;

import java.io.File;
import java.util.Random;

/**
 * Generates filler sentences from word lists read out of an INI file; all state is static and
 * shared, so concurrent callers share and overwrite the same word arrays.
 */
public class RandomSentence
{

    // Random number generator.
    private static Random random = new Random();

    // Data
    private static String[] article = null;
    /**
     * Each array stays null if its INI property is absent, and keeps the previous file's words in
     * that case, since loading never clears it.
     */
    private static String[] noun = null;
    private static String[] verb = null;
    private static String[] preposition = null;

    /**
     * Given a data file path, a desired word count and a sentence count, this
     * method will generate the given number of sentences consisting of the
     * given number of words.
     * 
     * @param dataFileName
     *            the data file path
     * @param wordCount
     *            the number of words per sentence
     * @param sentenceCount
     *            the number of sentences to generate
     * @return an array of random sentences
     */
    public static String[] getRandomSentences(String dataFileName,
            int wordCount, int sentenceCount) throws Exception
    {

        // initialization
        if (loadAllStaticStringArrays(dataFileName) == false)
        {

            // could not load data arrays
            return null;

        }

        // make sure args sane
        if ((sentenceCount <= 0) || (wordCount <= 0))
        {

            // Checked after the file is loaded, so a bad count still costs one INI read and still
            // replaces the word arrays.
            return null;

        }

        // temp var
        String[] output = new String[sentenceCount];

        // iterate over sentence count to generate each individual sentence
        for (int i = 0; i < sentenceCount; i++)
        {

            // Each call reloads the INI file, so generating N sentences reads the file N + 1
            // times.
            output[i] = new String(getRandomSentence(dataFileName, wordCount))
                    .trim();

        }

        // Returns null rather than an empty array when the file is missing or a count is zero or
        // negative.
        return output;

    }

    /**
     * Given a data file path and a sentence count, this method will generate
     * the given number of sentences.
     * 
     * @param dataFileName
     *            the data file path
     * @param sentenceCount
     *            the number of sentences to generate
     * @return an array of random sentences
     */
    public static String[] getRandomSentences(String dataFileName,
            int sentenceCount) throws Exception
    {

        // initialization
        if (loadAllStaticStringArrays(dataFileName) == false)
        {

            // could not load data arrays
            return null;

        }

        // make sure args sane
        if (sentenceCount <= 0)
        {

            // A sentence count of zero or less gives null, not an empty array.
            return null;

        }

        // temp var
        String[] output = new String[sentenceCount];

        // iterate over sentence count to generate each individual sentence
        for (int i = 0; i < sentenceCount; i++)
        {

            // Uses the fixed seven-word pattern, so these sentences ignore any word count and
            // follow article, noun, noun, verb, preposition, article, noun.
            output[i] = new String(getSentence()).trim();

        }

        return output;

    }

    /**
     * Given a data file path and the desired word count, this method will
     * generate a sentence made of randomly chosen words.
     * 
     * @param dataFileName
     *            the path of the data file
     * @param wordCount
     *            the number of words per sentence
     * @return a randomly generated sentence
     * @throws Exception
     */
    public static String getRandomSentence(String dataFileName, int wordCount)
            throws Exception
    {

        // initialization
        if (loadAllStaticStringArrays(dataFileName) == false)
        {

            // could not load data arrays
            return null;

        }

        // make sure args sane
        if (wordCount <= 0)
        {

            // A missing file or a word count below one yields null, and callers that wrap the
            // result, as the array overload does, then fail on it.
            return null;

        }

        // temp var for ultimate reaturn value
        String returnValue = new String();

        // iterate over the number of words to generate...
        for (int index = 0; index < wordCount; index++)
        {

            // add word generated
            returnValue += getOneWord().trim();

            // if this is the last word, add a period
            if (index == (wordCount - 1))
            {

                // add a period
                returnValue += fullStopString;

            } // end if
            else
            {

                // add a one space character
                returnValue += oneSpaceString;

            } // end else

        } // end for

        // capitalize and return the ultimate return value
        return capitalize(returnValue).trim();

    }

    /**
     * This is a helper method which generates a random word.
     * 
     * @return a randomly generated word
     */
    private static String getOneWord()
    {

        // return value
        String returnValue = new String();

        // get a random number
        int rnd = random.nextInt() % 4;

        // assign word based on random number
        switch (rnd)
        {

        // nextInt() % 4 can be negative, giving -3 to 3; the negatives all fall to the default
        // case, so articles come up far more often than the other three kinds.
        case 0:

            // make sure data passed
            if (article != null)
            {

                // nextFloat() is in [0, 1), so the index runs from 0 to length - 1; for a length
                // of 5, 0.99 * 5 gives index 4.
                returnValue = article[(int) (random.nextFloat() * article.length)]
                        .trim();

            } // end if

            break;

        case 1:

            // make sure data passed
            if (noun != null)
            {

                // Nouns are capitalized here, so they always start with a capital letter
                // mid-sentence as well.
                returnValue = capitalize(noun[(int) (random.nextFloat() * noun.length)]
                        .trim());

            } // end if

            break;

        case 2:

            // make sure data passed
            if (verb != null)
            {

                returnValue = verb[(int) (random.nextFloat() * verb.length)]
                        .trim();

            } // end if

            break;

        case 3:

            // make sure data passed
            if (preposition != null)
            {

                returnValue = preposition[(int) (random.nextFloat() * preposition.length)]
                        .trim();

            } // end if

            break;

        // Reached for -1, -2 and -3 from the signed remainder, so it must stay an article pick or
        // the word mix changes.
        default:

            // make sure data passed
            if (article != null)
            {

                returnValue = article[(int) (random.nextFloat() * article.length)]
                        .trim();

            } // end if

            break;

        } // end switch

        // return it, trimming white space off of the front and end
        returnValue = returnValue.trim();

        // return the word
        return returnValue;

    } // end getOneWord

    /**
     * This is a helper method. Given the data arrays for the words, this method
     * will generate a sentence.
     * 
     * @return a sentence generated randomly
     */
    private static String getSentence()
    {

        // temp var for ultimate return value
        String output = new String(emptyString);

        // make sure arrays are there
        if (article != null)
        {

            // Only the first word is capitalized; a missing list just drops its word from the
            // pattern, giving a shorter sentence.
            output += capitalize(article[(int) (random.nextFloat() * article.length)]
                    .trim())
                    + oneSpaceString;

        } // end if

        if (noun != null)
        {

            output += capitalize(noun[(int) (random.nextFloat() * noun.length)]
                    .trim())
                    + oneSpaceString;

        } // end if

        if (noun != null)
        {

            output += capitalize(noun[(int) (random.nextFloat() * noun.length)]
                    .trim())
                    + oneSpaceString;

        } // end if

        if (verb != null)
        {

            output += verb[(int) (random.nextFloat() * verb.length)].trim()
                    + oneSpaceString;

        } // end if

        if (preposition != null)
        {

            output += preposition[(int) (random.nextFloat() * preposition.length)]
                    .trim()
                    + oneSpaceString;

        } // end if

        if (article != null)
        {

            output += article[(int) (random.nextFloat() * article.length)]
                    .trim()
                    + oneSpaceString;

        } // end if

        if (noun != null)
        {

            // The full stop comes only with the last noun; without nouns the sentence has no
            // period and ends with a space that trim removes.
            output += noun[(int) (random.nextFloat() * noun.length)].trim()
                    + fullStopString;

        } // end if

        // return the string trimmed
        output = output.trim();

        // return the output
        return output;

    } // end getSentence

    /**
     * Helper method that capitalizes the specified input string.
     * 
     * @param stringToBeCapitalized
     *            the string to be capitalized
     * @return the capitalized string
     */
    private static String capitalize(String stringToBeCapitalized)
    {

        // init temp vars
        String word = new String(stringToBeCapitalized);
        // substring(0, 1) throws on an empty string, so an empty list entry, such as one made by
        // ",," in the INI value, makes generation fail with an exception.
        String output = new String(emptyString);
        String first = new String(word.substring(0, 1));
        String last = new String(word.substring(1));

        // capitalize first sub-string
        first = first.toUpperCase();

        // create output
        output = first + last;

        return output;

    } // end capitalize

    /**
     * Given an INI file path, this method will load the data.
     * 
     * @param dataFilePath
     *            the path of the INI data file
     * @return true if successfully loaded data
     */
    private static boolean loadAllStaticStringArrays(String dataFilePath)
            throws Exception
    {

        // return value
        boolean returnValue = true;

        // make sure file exists
        File f = new File(dataFilePath);
        // A missing file returns false and leaves the arrays from any earlier load as they were.
        if (!f.exists())
        {

            return false;

        } // end if

        // create INI access object
        INIFile ini = new INIFile(dataFilePath);

        // temp strings
        String articleList = ini.getStringProperty(articleSectionName,
                articlePropertyName);
        // Section and property names are the constants at the bottom of the class; a null result
        // leaves that word list unchanged.
        String nounList = ini.getStringProperty(nounSectionName,
                nounPropertyName);
        String prepositionList = ini.getStringProperty(prepositionSectionName,
                prepositionPropertyName);
        String verbList = ini.getStringProperty(verbSectionName,
                verbPropertyName);

        // make sure there are no quotes in the strings
        if ((articleList != null) && (articleList.indexOf(quoteString) != -1))
        {

            // remove quotes
            articleList = articleList.replaceAll(quoteString, emptyString);

        } // end if

        // All double quotes are removed, not only the outer ones, so words cannot contain quotes;
        // quoteString is a plain quote, so it works as a regex.
        if ((nounList != null) && (nounList.indexOf(quoteString) != -1))
        {

            // remove quotes
            nounList = nounList.replaceAll(quoteString, emptyString);

        } // end if

        if ((prepositionList != null)
                && (prepositionList.indexOf(quoteString) != -1))
        {

            // remove quotes
            prepositionList = prepositionList.replaceAll(quoteString,
                    emptyString);

        } // end if

        if ((verbList != null) && (verbList.indexOf(quoteString) != -1))
        {

            // remove quotes
            verbList = verbList.replaceAll(quoteString, emptyString);

        } // end if

        // get string lists
        if (articleList != null)
        {

            // get article array
            String[] articleItems = articleList.split(listSeperationString);

            // make sure data exists
            if (articleItems != null)
            {

                // allocate memory
                article = new String[articleItems.length];

                // iterate over list to assign items
                int index = 0;
                // Copies split entries as they are; whitespace is trimmed later at pick time, and
                // split drops trailing empty entries but keeps inner ones.
                for (String s : articleItems)
                {

                    // assign
                    article[index++] = s;

                } // end for

            } // end if

        } // end if

        // get string lists
        if (nounList != null)
        {

            // get noun array
            String[] nounListItems = nounList.split(listSeperationString);

            // make sure data exists
            if (nounListItems != null)
            {

                // allocate memory
                noun = new String[nounListItems.length];

                // iterate over list to assign items
                int index = 0;
                for (String s : nounListItems)
                {

                    // assign
                    noun[index++] = s;

                } // end for

            } // end if

        } // end if

        // get string lists
        if (prepositionList != null)
        {

            // get preposition array
            String[] prepositionListItems = prepositionList
                    .split(listSeperationString);

            // make sure data exists
            if (prepositionListItems != null)
            {

                // allocate memory
                preposition = new String[prepositionListItems.length];

                // iterate over list to assign items
                int index = 0;
                for (String s : prepositionListItems)
                {

                    // assign
                    preposition[index++] = s;

                } // end for

            } // end if

        } // end if

        // get string lists
        if (verbList != null)
        {

            // get verb array
            String[] verbListItems = verbList.split(listSeperationString);

            // make sure data exists
            if (verbListItems != null)
            {

                // allocate memory
                verb = new String[verbListItems.length];

                // iterate over list to assign items
                int index = 0;
                for (String s : verbListItems)
                {

                    // assign
                    verb[index++] = s;

                } // end for

            } // end if

        } // end if

        // return
        return returnValue;

    } // end loadAllStaticStringArrays

    // member vars
    private final static String articleSectionName = "Articles";
    private final static String articlePropertyName = "article";
    private final static String nounSectionName = "Nouns";
    private final static String nounPropertyName = "noun";
    private final static String prepositionSectionName = "Prepositions";
    private final static String prepositionPropertyName = "preposition";
    private final static String verbSectionName = "Verbs";
    private final static String verbPropertyName = "verb";
    private final static String emptyString = "";
    private final static String quoteString = "\"";
    /**
     * Used as a regex by split; a comma has no special meaning there.
     */
    private final static String listSeperationString = ",";
    private final static String fullStopString = ".";
    private final static String oneSpaceString = " ";

} // end RandomSentence
