package de.oblelor.deskapps.mergetool;

/**
 * Struct holding information about a change that an occurrence of this
 * file includes.
 * <p>
 * Implements comparable in order to sort by path and then by the
 * (presumably) chronological order; see compareTo() for details.
 */
public class FileChangeDesc
  implements Comparable<FileChangeDesc>
{

   public enum ChangeType
   {
      ADD, MODIFY, DELETE, REPLACE
   };

   private ChangeType changeType;

   private String path;

   /**
    * New changes count as individually applicable until set otherwise.
    */
   private boolean applicableIndividually = true;

   /** VCS revision ID - SVN: revision number */
   private String revId;


   /** The merge vector corresponding to this change */
   private MergeVector mergeVector;

   private long timestamp;

   public FileChangeDesc(String revId, ChangeType changeType,
           String path, MergeVector mergeVector)
   {
      this.revId = revId;
      this.path = path;
      this.changeType = changeType;
      this.mergeVector = mergeVector;
      try
      {
         // Numeric revisions such as "1234" give timestamp 1234. Non-numeric ids or ids beyond int
         // range give 0, so they sort before every numeric revision and tie among themselves.
         this.timestamp = Integer.parseInt(revId);
      } catch (NumberFormatException e)
      {
         timestamp = 0;
      }
   }

   public ChangeType getChangeType()
   {
      return changeType;
   }

   public void setChangeType(ChangeType changeType)
   {
      this.changeType = changeType;
   }

   public String getPath()
   {
      return path;
   }


   /**
    * Sets the VCS path on which this change occurred. Is public to enable
    * post-processing of change descs.
    *
    * @param path the VCS path
    */
   public void setPath(String path)
   {
      this.path = path;
   }

   public String getRevId()
   {
      return revId;
   }


   /**
    * Gets whether or not this change can be individually applicable to the
    * user's working copy.
    */
   public boolean isApplicableIndividually()
   {
      return applicableIndividually;
   }

   /**
    * Sets whether or not this change can be individually applicable to the
    * user's working copy. See isApplicableIndividually().
    *
    * @param applicableIndividually whether or not the change is individually
    *        applicable
    */
   public void setApplicableIndividually(boolean applicableIndividually)
   {
      this.applicableIndividually = applicableIndividually;
   }

   public long getTimestamp()
   {
      return timestamp;
   }

   public MergeVector getMergeVector()
   {
      return mergeVector;
   }


   @Override
   public int compareTo(FileChangeDesc o)
   {
      // first, sort by name
      int result = this.path.compareTo(o.path);
      if (result != 0)
         return result;

      // then sort by numeric revision
      result = timestamp > o.timestamp ? 1 : timestamp < o.timestamp ? -1 : 0;
      if (result != 0)
         return result;

      // otherwise, for stability, sort by rev id
      result = revId.compareTo(o.revId);
      return result;
   }


   @Override
   public String toString()
   {
      return this.revId + ":" + this.changeType + ":" + this.path;
   }


   /**
    * An inner class that reads the enclosing change's revId and timestamp. It orders revisions
    * alone, ignoring path.
    */
   public class ChronoRevId
     implements Comparable<ChronoRevId>
   {

      /**
       * Gets the VCS specific revision ID of this change.
       */
      public String getRevId()
      {
         return revId;
      }

      @Override
      public String toString()
      {
         return revId;
      }

      @Override
      public int compareTo(ChronoRevId o)
      {
         // sort by numeric revision
         int result = getTimestamp() > o.getTimestamp() ? 1 : getTimestamp() < o.getTimestamp() ? -1 : 0;
         if (result != 0)
            return result;

         // otherwise, sort by rev id just in case
         result = getRevId().compareTo(o.getRevId());
         return result;
      }

      public long getTimestamp()
      {
         return timestamp;
      }

   }

   /**
    * One instance per change, so chronoRevId() always returns the same object.
    */
   private ChronoRevId chronoRevId = new ChronoRevId();

   public ChronoRevId chronoRevId()
   {
      return chronoRevId;
   }

}
