/*
 * Produces file names that do not clash with names already in a directory, ignoring case.
 * genValidName gathers the directory's entry names. Only when the moved file's name matches one of
 * them does generateValidName add a counter before the extension, repeating until no match
 * remains. isValidNewName is a separate yes/no check for album names.
 */
package com.calnevik.magicpix.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NameValidator {
    public static String genValidName(File dir, File movedFile){
        String validName = movedFile.getName();
        File[] files = dir.listFiles();
        List<String> fileNames = new ArrayList<String>();
        for(File file : files){
            fileNames.add(file.getName());
        }

        // Matching ignores case, so "Photo.JPG" clashes with "photo.jpg" and gets renamed.
        if(contains(fileNames, movedFile.getName())){
            validName = generateValidName(fileNames, validName);
        }
        return validName;
    }

    private static boolean contains(List<String> names, String name){
        for(String n:names){
            if(n.equalsIgnoreCase(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Splits at the last dot and counts up from 0. With "a.b.jpg" and "a.b(0).jpg" both taken,
     * this yields "a.b(1).jpg".
     */
    private static String generateValidName(List<String> names, String fileName){
        int i = 0;
        int pos = fileName.lastIndexOf(".");
        String realName = fileName.substring(0, pos);
        // type keeps the leading dot, so the counter lands directly before it.
        String type = fileName.substring(pos, fileName.length());
        while(true){
            StringBuilder sb = new StringBuilder();
            sb.append(realName).append("(" + i + ")").append(type);
            if(!contains(names, sb.toString())){
                return sb.toString();
            }
            i++;
        }

    }

    /**
     * Returns false on a case-insensitive match with any entry; it only reports and never builds a
     * replacement name.
     */
    public static boolean isValidNewName(File[] files, String albumName) {
        for (File file : files) {
            if (file.getName().equalsIgnoreCase(albumName)) {
                return false;
            }
        }
        return true;
    }
}
