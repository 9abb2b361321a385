/*
 * Reads and writes MergeToolConfig as java.beans XML, going through the bean getters and setters.
 * decodeXml casts the first object in the file, and an empty document makes readObject throw
 * ArrayIndexOutOfBoundsException.
 */
package de.oblelor.deskapps.mergetool;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Serializes {@link MergeToolConfig} objects to XML format.
 *
 */
public class MergeToolConfigSerializer
{
    public MergeToolConfigSerializer() {
        
    }
    
    public MergeToolConfig decodeXml(String path) throws FileNotFoundException,
            ArrayIndexOutOfBoundsException
    {
        FileInputStream i = new FileInputStream(path);
        BufferedInputStream is = new BufferedInputStream(i);
        XMLDecoder d = new XMLDecoder(is);
        try {
            return (MergeToolConfig)d.readObject();
        } finally {
            // Closing the decoder also closes the file stream, even when the read or cast fails.
            d.close();
        }
    }

    public void encodeXml(MergeToolConfig config, String path) throws FileNotFoundException
    {
        // An existing file is truncated; closing the encoder writes the final XML and closes the
        // stream.
        FileOutputStream fo = new FileOutputStream(path);
        XMLEncoder xe = new XMLEncoder(fo);
        xe.writeObject(config);
        xe.close();
    }
}
