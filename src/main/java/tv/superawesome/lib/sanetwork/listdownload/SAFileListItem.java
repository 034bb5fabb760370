/*
 * Pairs a file string with an integer index so items sort in ascending index order; the file
 * itself never affects ordering.
 */
package tv.superawesome.lib.sanetwork.listdownload;

class SAFileListItem implements Comparable<SAFileListItem> {

   private int index;
   private String file;

    SAFileListItem(int index, String file) {
        this.index = index;
        this.file = file;
    }

    @Override
    public int compareTo(SAFileListItem item) {
        // Equal indexes return 0 whatever the files, so items (2,"a") and (2,"b") rank as equal.
        if (index > item.index) {
            return +1;
        }
        else if (index < item.index) {
            return -1;
        }
        return 0;
    }

    String getFile() {
        return file;
    }

}
