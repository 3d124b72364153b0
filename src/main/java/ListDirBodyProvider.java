/*
 * Writes an HTML listing of a directory, split into tables of ten rows each. Names are gathered,
 * with a '..' entry added unless the directory is the root. They are ordered directories first,
 * then by lower-cased name. Each row shows DIR or the file size, plus a link; links to directories
 * end in a slash. The method returns 0 in every case.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

class ListDirBodyProvider
    extends BodyProvider
{
    File m_dir;
    boolean m_isRootDir;

    ListDirBodyProvider(File dir, boolean isRootDir)
    {
        m_dir = dir;
        m_isRootDir = isRootDir;
    }

    public long output(PrintStream ps)
            throws IOException
    {
        // Backslashes become slashes and a trailing slash is added if missing, so a child path is
        // made by appending its name.
        String folder = m_dir.getCanonicalPath().replace(
                '\\', '/');

        folder = folder.endsWith("/") ? folder :
                new StringBuffer(folder).append("/").
                toString();

        ps.println("<HTML>");
        ps.println("<HEAD>");
        ps.println("<TITLE>Dir Listing</TITLE>");
        ps.println("<BODY>");
        ps.println(
                new StringBuffer("<H1>Directory Listing of [").append(escape(folder)).append(
                "]</H1>").toString()
                );

        // list returns null when the path can't be listed; then only the heading and closing lines
        // are written.
        String[] basecontent = m_dir.list();

        if (basecontent != null)
        {
            // Outside the root one extra slot holds '..', at index len, after the real names.
            int adjust = m_isRootDir ? 0 : 1;
            int len = basecontent.length;
            int lenAdjust = len + adjust;

            String name;
            boolean isDir;

            String[] sortKeys = new String[lenAdjust];
            File[] files = new File[lenAdjust];
            for (int i = 0; i < lenAdjust; i++)
            {
                name = i < len ? basecontent[i] : "..";
                File file = new File(new StringBuffer(folder).append(
                        name).toString());
                files[i] = file;
                isDir = file.isDirectory();

                // The prefix 0 for directories and 1 for files sorts every directory ahead of
                // every file; folder "Src" gets key "0src" and file "a.txt" gets "1a.txt".
                sortKeys[i] = new StringBuffer(String.valueOf((isDir) ?
                        '0' : '1')).append(name).toString().
                        toLowerCase();
            }

            int i = 0;
            boolean atEnd;
            int j;
            int minPos;
            String key;
            String minKey;
            int nSubInPage = 10;
            int[] sort = new int[lenAdjust];

            // selection sort: directories first, then by lower-cased name
            for (i = 0; i < lenAdjust; i++)
            {
                minKey = null;
                minPos = -1;
                for (j = 0; j < lenAdjust; j++)
                {
                    key = sortKeys[j];
                    if (key == null)
                    {
                        continue;
                    }

                    if ((minKey == null)
                            || (key.compareTo(minKey) < 0))
                    {
                        minKey = key;
                        minPos = j;
                    }
                }
                // Nulling the chosen key drops it from later passes, so each pass finds the
                // smallest remaining key; sort[i] is the files index of the i-th entry.
                sortKeys[minPos] = null;
                sort[i] = minPos;
            }

            int p = 0;
            do
            {
                // The loop runs one step past the last entry so the final table is closed.
                atEnd = (p == sortKeys.length);

                // With 23 entries, tables open at rows 0, 10 and 20, and each one is closed before
                // the next opens.
                if ((atEnd)
                        || ((p % nSubInPage) == 0))
                {
                    if ((atEnd)
                            || (p > 0))
                    {
                        ps.println("</TABLE>");
                    }

                    if (atEnd)
                    {
                        break;
                    }
                    ps.println("<TABLE BORDER='1' WIDTH='100%'>");
                }

                {
                    File file = files[sort[p]];
                    isDir = file.isDirectory();
                    // getName already drops the parent path; for the added entry it gives "..".
                    name = file.getName();

                    int ix = name.lastIndexOf("/");
                    if (ix >= 0)
                    {
                        name = name.substring(ix + 1);
                    }

                    // Directories are shown upper-cased and files lower-cased, while the link
                    // keeps the real name.
                    String disp = isDir ? name.toUpperCase() : name.
                            toLowerCase();
                    ps.println("<TR>");
                    ps.println(new StringBuffer("<TD WIDTH='10%'>").append(isDir ?
                            "DIR" : String.valueOf(file.length())).
                            append("</TD>").toString()
                            );
                    ps.println(new StringBuffer("<TD WIDTH='90%'><A HREF='").append(
                            escape(name)).append(isDir ? "/" : "").append("'>").append(escape(disp)).
                            append("</A></TD>").toString()
                            );
                    ps.println("</TR>");
                }
                p++;
            }
            while (true);
        }

        ps.println("<P>End of Listing</P>");
        ps.println("</BODY>");
        ps.println("</HTML>");

        return 0;
    }
}
