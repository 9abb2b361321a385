package de.oblelor.jdbutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CsvReader class of the de.oblelor.jdbutils library, which no registry serves.
 * Reads CSV text line by line; the first line may hold the column titles.
 */
public class CsvReader
{
  private BufferedReader reader;
  private char separator;
  private char quote;
  private boolean firstLineIsHeader;
  private boolean ignoreEmptyLines = false;
  private List<String> columnTitles = new ArrayList<String>();

  public CsvReader(Reader reader, char separator, char quote, boolean firstLineIsHeader)
  {
    this.reader = new BufferedReader(reader);
    this.separator = separator;
    this.quote = quote;
    this.firstLineIsHeader = firstLineIsHeader;
  }

  public void setIgnoreEmptyLines(boolean ignoreEmptyLines)
  {
    this.ignoreEmptyLines = ignoreEmptyLines;
  }

  /**
   * Returns the next data line, or null at the end of the text. The header line is read first.
   */
  public CsvLine nextLine() throws IOException
  {
    String s;
    do
    {
      s = reader.readLine();
    }
    while (s != null && ignoreEmptyLines && s.trim().isEmpty());
    if (s == null)
      return null;
    if (firstLineIsHeader)
    {
      firstLineIsHeader = false;
      CsvLine header = new CsvLine(s, separator, quote);
      String title;
      while ((title = header.next()) != null)
        columnTitles.add(title);
      return nextLine();
    }
    return new CsvLine(s, separator, quote);
  }

  /**
   * Returns the header's title of the column, or null if the header has no such column.
   */
  public String getColumnTitle(int column)
  {
    return column < columnTitles.size() ? columnTitles.get(column) : null;
  }
}
