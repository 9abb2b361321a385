package de.oblelor.jdbutils;

/**
 * Stand-in for the CsvLine class of the de.oblelor.jdbutils library, which no registry serves.
 * Splits one line of CSV text into its fields. A field may be quoted; inside quotes the separator
 * is plain text and a doubled quote stands for one quote. Values are trimmed.
 */
public class CsvLine
{
  private String line;
  private char separator;
  private char quote;
  private int pos = 0;

  public CsvLine(String line, char separator, char quote)
  {
    this.line = line;
    this.separator = separator;
    this.quote = quote;
  }

  /**
   * Returns the next field, "" for an empty one, or null after the last field.
   */
  public String next()
  {
    if (pos > line.length())
      return null;
    StringBuilder b = new StringBuilder();
    boolean quoted = false;
    int i = pos;
    for (; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (quoted)
      {
        if (c != quote)
          b.append(c);
        else if (i + 1 < line.length() && line.charAt(i + 1) == quote)
          b.append(line.charAt(++i));
        else
          quoted = false;
      }
      else if (c == quote)
        quoted = true;
      else if (c == separator)
        break;
      else
        b.append(c);
    }
    pos = i + 1;
    return b.toString().trim();
  }
}
