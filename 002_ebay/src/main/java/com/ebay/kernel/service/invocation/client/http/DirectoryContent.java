/*
 * Keeps an in-memory tree of named directories and files, builds it from relative paths, writes it
 * to disk and renders it as text or as a collapsible HTML tree. getDirectory and getFile split a
 * path into directory names relative to this node and walk or create child nodes one level at a
 * time. save writes this directory under a parent directory and then its files and subdirectories,
 * refusing any entry whose canonical path leaves the parent. buildTree emits HTML that relies on
 * the style and script returned by getTreeControl, and on each FileContent having been saved
 * first.
 */
package com.ebay.kernel.service.invocation.client.http;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DirectoryContent implements Serializable, Comparable
{
    private final String m_dirName;
    /**
     * Children are kept by name in HashMaps, so listing and save order is not defined and each
     * name maps to one entry.
     */
    private final Map m_subDirs = new HashMap();
    private final Map m_files = new HashMap();
    /**
     * Style and script the buildTree markup needs: showBranch toggles a branch span between hidden
     * and shown, and swapFolder switches the folder image between the open and closed icons.
     */
    private static final String s_treeControl = 
        "<style>\n" +
        "  .trigger{cursor: pointer; cursor: hand;}\n" +
        "  .branch{display: none; margin-left: 16px;}\n" +
        "</style>\n" +
        "<script language=\"JavaScript\">\n" +
        "  var openImg = new Image();\n" +
        "  openImg.src = \"/admin/images/open.gif\";\n" +
        "  var closedImg = new Image();\n" +
        "  closedImg.src = \"/admin/images/closed.gif\";\n" +
        "  function showBranch(branch){\n" +
        "    var objBranch = document.getElementById(branch).style;\n" +
        "    if(objBranch.display==\"block\")\n" +
        "      objBranch.display=\"none\";\n" +
        "    else\n" +
        "     objBranch.display=\"block\";\n" +
        "  }\n" +
        "  function swapFolder(img){\n" +
        "    objImg = document.getElementById(img);\n" +
        "    if(objImg.src.indexOf('closed.gif')>-1)\n" +
        "      objImg.src = openImg.src;\n" +
        "    else\n" +
        "      objImg.src = closedImg.src;\n" +
        "  }\n" +
        "</script>\n";
    private static final long serialVersionUID = 6552100350506948815L;
 
    public DirectoryContent(String dirName)
    {
        m_dirName = dirName;
    }
   
    public String getName()
    {
        return m_dirName;
    }    

    public Iterator getSubDirs()
    {
        return m_subDirs.values().iterator();
    }
    
    public Iterator getFiles()
    {
        return m_files.values().iterator();
    }
    
    public int sizeOfSubDirs()
    {
        return m_subDirs.size();
    }
    
    public int sizeOfFiles()
    {
        return m_files.size(); 
    }

    public void save(File parentDir) throws IOException
    {
        // A null parent makes the directory relative to the working directory.
        File dir = new File(parentDir, m_dirName);
        // Checked before anything is created, so a name such as ../x is refused.
        checkWithin(parentDir, dir);
        if (!dir.exists())
        {
            dir.mkdir();
        }
        Iterator itr = getFiles();
        while (itr.hasNext())
        {
            FileContent fileContent = (FileContent)itr.next();
            fileContent.save(dir);
        }
        itr = getSubDirs();
        while (itr.hasNext())
        {
            DirectoryContent dirContent = (DirectoryContent)itr.next();
            dirContent.save(dir);
        }
    }
    
    private static void checkWithin(File parentDir, File child) throws IOException
    {
        // Compares canonical paths, with a null parent standing for the working directory.
        // Example: base /tmp/out and child /tmp/out/../x resolve to /tmp/x, which fails; the
        // trailing separator on the prefix stops /tmp/outside from passing as inside /tmp/out, and
        // a child equal to the base is allowed.
        String base = (parentDir != null ? parentDir : new File("")).getCanonicalPath();
        String path = child.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix))
        {
            throw new IOException("Entry is outside of the target directory: " + pathOf(child));
        }
    }

    private static String pathOf(File child)
    {
        return child.getPath();
    }

    public DirectoryContent getDirectory(String subDirPath)
    {
        return getDirectory(subDirPath, false);
    }
    
    /**
     * Example: on directory root with path a/b, the names are [a, b]; the path must name at least
     * one level below this directory, because the list is read from index 0.
     */
    public DirectoryContent getDirectory(String subDirPath, boolean create)
    {
        File currentDir = new File(m_dirName);
        File subDir = new File(currentDir, subDirPath);
        List dirNames = getAllSubDirNames(currentDir, subDir);
        return getDirectory(dirNames, 0, create);
    }

    public FileContent getFile(String filePath)
    {
        return getFile(filePath, false);
    }
    
    public FileContent getFile(String filePath, boolean create)
    {
        File currentDir = new File(m_dirName);
        File file = new File(currentDir, filePath);
        // Only the parent part of the path becomes directory names; for a/b.txt that is [a], and
        // the file name is b.txt.
        File subDir = file.getParentFile();
        List dirNames = getAllSubDirNames(currentDir, subDir);
        DirectoryContent lastSubDir = this;
        // A file directly in this directory gives no names, so it is looked up here.
        if (dirNames.size() != 0)
        {
            lastSubDir = getDirectory(dirNames, 0, create);
        }
        // Null when a directory on the path is missing and create is false.
        if (lastSubDir == null)
        {
            return null;
        }
        return lastSubDir.getFileContent(file.getName(),create);
     }

    private FileContent getFileContent(String fileName, boolean create)
    {
        // An unknown name gives null unless create is set, in which case an empty FileContent is
        // added under that name.
        FileContent fileContent = (FileContent)m_files.get(fileName);
        if (fileContent == null && create)
        {
            fileContent = new FileContent(fileName);
            m_files.put(fileContent.getFileName(), fileContent);
        }
        return fileContent;
    }

    private DirectoryContent getDirectory(List dirNames, int index, boolean create)
    {
        // Each call consumes one name and recurses into the matching child until the last name,
        // creating missing levels only when create is true.
        String dirName = (String)dirNames.get(index);
        DirectoryContent subDir = (DirectoryContent)m_subDirs.get(dirName);
        if (subDir == null)
        {
            if (!create)
            {
                return null;
            }
            subDir = new DirectoryContent(dirName);
            m_subDirs.put(dirName, subDir);
        }
        index++;
        if (index == dirNames.size())
        {
            return subDir;
        }
        return subDir.getDirectory(dirNames, index, create);
    }

    public void printInfo(StringBuffer sb, int indent)
    {
        // Each level is indented two more spaces, with files listed before subdirectories.
        for (int i=0; i<indent; i++)
        {
            sb.append(" ");
        }
        sb.append(m_dirName).append("\n");
        indent += 2;
        Iterator itr = getFiles();
        while (itr.hasNext())
        {
            FileContent file = (FileContent)itr.next();
            file.printInfo(sb, indent);
        }
        itr = getSubDirs();
        while (itr.hasNext())
        {
            DirectoryContent dir = (DirectoryContent)itr.next();
            dir.printInfo(sb, indent);
        }
    }

    public void buildTree(StringBuffer sb, 
                          int id, 
                          int indent, 
                          String baseUrl)
    {
        StringBuffer indentStr = new StringBuffer(indent);
        for (int i=0; i<indent; i++)
        {
            indentStr.append(" ");
        }
        String branchId = "branch"+id;
        String folderId = "folder"+id;
        sb.append(indentStr).append("<span class=\"trigger\" ").append("onClick=\"showBranch('")
        .append(branchId).append("');").append("swapFolder('")
        .append(folderId).append("')\">").append("\n");
        
        // The directory name is HTML-escaped before it goes into the page.
        sb.append(indentStr).append("  ").append("<img src=\"/admin/images/closed.gif\" border=\"0\" id=\"")
        .append(folderId).append("\">").append(escapeHtml(m_dirName)).append("<br>").append("\n");
        sb.append(indentStr).append("</span>").append("\n");
        // The branch span starts hidden through the branch class until showBranch toggles it.
        sb.append(indentStr).append("<span class=\"branch\" id=\"").append(branchId).append("\">").append("\n");
        indent += 2;
        // Child ids are this id times ten plus the child's position: with id 1 the subdirectories
        // get 11, 12 and so on, and the first of those gives its own children 111, 112.
        id = id*10;
        Iterator itr = getFiles();
        while (itr.hasNext())
        {
            FileContent file = (FileContent)itr.next();
            file.buildTree(sb, indent, baseUrl);
        }
        itr = getSubDirs();
        while (itr.hasNext())
        {
            id++;
            DirectoryContent dir = (DirectoryContent)itr.next();
            dir.buildTree(sb, id, indent, baseUrl);
        }
        sb.append(indentStr).append("</span>").append("\n");
    }
    
    public static String getTreeControl()
    {
        return s_treeControl;
    }

    /**
     * Replaces the five characters that carry meaning in HTML text and attributes, so a<b becomes
     * a&lt;b; null stays null.
     */
    static String escapeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static List getAllSubDirNames(File currentDir, File subDir)
    {
        // Walks from subDir up through its parents until it reaches this directory's absolute
        // path, inserting each name at the front so the list runs top-down.
        String currentDirName = currentDir.getAbsolutePath();
        List allDirNames = new ArrayList();
        String name = null;
        while (!subDir.getAbsolutePath().equals(currentDirName))
        {
            name = subDir.getName();
            allDirNames.add(0, name);
            subDir = subDir.getParentFile();
        }
        return allDirNames;
    }

    public int compareTo(Object o)
    {
        // Orders directories by name only.
        return m_dirName.compareTo(((DirectoryContent)o).m_dirName);
    }

}
