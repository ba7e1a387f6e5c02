/*
 * Keeps per-id animation data loaded from JSON arrays: four parallel string lists (scripts, packs,
 * images, extras), an int value, and a string saved in SharedPreferences with the id as its key.
 * loadEntries or restore fill the tables for an id before the getters, serialize or saveString are
 * used on it. serialize and restore round-trip one id through a compact text form. A separate URL
 * table maps URLs without their leading "http" to ids for findUrlIndex, and preference writes go
 * either straight to SharedPreferences or through PrefSaveTask on the worker queue.
 */
package com.pridaza.bestiary.anim;

import android.content.SharedPreferences;
import android.os.Build;

import com.pridaza.bestiary.RenderGlobals;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.WorkerThread;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class AnimCache 
{
    /**
     * Each table is keyed by the boxed int id; for one id the four String[] values have equal
     * length, and index k of each describes the same pair.
     */
    private Dictionary scripts;
	private Dictionary images;
	private Dictionary extras;
	private Dictionary packs;
	private Dictionary intValues;
    /**
     * Mirrors the preference strings so reads never go to SharedPreferences.
     */
    private Dictionary savedValues;
    private Map urlIndex;
    /**
     * Package-private so PrefSaveTask can write through the same preferences.
     */
    SharedPreferences prefs;
    WorkerThread queue;
	private final String idSeparator = "$";
	private final String listSeparator = "#";
    private final String fieldSeparator = "|";
    
    /**
     * Puts the separator between items only, so {"a","b"} with "#" gives "a#b"; a null item is
     * appended as "null", which restore turns back into null.
     */
    private static String join(String[] values, String separator)
    {
    	StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length - 1; i++)
		{
			result.append(values[i]).append(separator);
		}
		result.append(values[values.length - 1]);
		return result.toString();
	}

    public final int findUrlIndex(String str)
    {
        String url = str;
        int result = -1;
        if (url.length() > 4 && url.startsWith("http"))
        {
            if (url.length() > 4 && url.startsWith("http"))
            {
                url = url.substring(4);
            }
            if (urlIndex.containsKey(url))
            {
                result = (Integer) urlIndex.get(url);
            }
        }
        return result;
    }
    
    public final void loadUrlIndex(String jsonString)
    {
        int h = BuffHelper.jsonparse(jsonString);
        int len = BuffHelper.jsonarraysize(h);

        // The array is flat and alternates URL and id, so ["a",3,"b",5] maps "a" to 3 and "b" to
        // 5; a later duplicate URL overwrites the earlier id.
        for (int i = 0; i < len; i+=2)
        {
            String url = BuffHelper.jsonarraystring(h, i);
            int id = BuffHelper.jsonarrayint(h, i + 1);
            urlIndex.put(url, id);
        }
        // Frees the parsed JSON handle once every value has been copied out.
        BuffHelper.jsondelete(h);
    }
    
    public final void loadEntries(String jsonString)
    {

    	int h = BuffHelper.jsonparse(jsonString);
        int len = BuffHelper.jsonarraysize(h);
        for (int i = 0; i < len; i++)
        {
            int entry = BuffHelper.jsonarrayitem(h, i);
            int sub = BuffHelper.jsonarraysize(entry);
            // Element 0 of each entry is a header whose index 1 holds the id and whose optional
            // index 2 holds the int value; the other elements are pairs, so each list gets sub - 1
            // slots.
            int id = BuffHelper.jsonarrayint(BuffHelper.jsonarrayitem(entry, 0), 1);
            String[] scriptsList = new String[sub - 1];
            String[] extrasList = new String[sub - 1];
            String[] imagesList = new String[sub - 1];
            String[] packsList = new String[sub - 1];
            // The arrays are stored before they are filled, so the loop below writes straight into
            // the cached lists.
            scripts.put(id, scriptsList);
            extras.put(id, extrasList);
            images.put(id, imagesList);
            packs.put(id, packsList);

            // Picks up any string stored earlier by saveString for this id.
            String rawValue = prefs.getString(String.valueOf(id), null);
            if (rawValue != null)
            {
                savedValues.put(id, rawValue);
            }

            
            int header = BuffHelper.jsonarrayitem(entry, 0);
            if (BuffHelper.jsonarraysize(header) > 2)
            {
                int intValue = BuffHelper.jsonarrayint(header, 2);
                intValues.put(id, intValue);
            }
            else
            {
                intValues.put(id, 0);
            }
            for (int j = 1; j < sub; j++)
            {
            	int pair = BuffHelper.jsonarrayitem(entry, j);
            	
                String head = BuffHelper.jsonarraystring(pair, 0);
                String tail = BuffHelper.jsonarraystring(pair, 1);
                // Every head and tail must contain "/", or substring throws;
                // ["walk/run.js","walk/run.png"] gives type "walk", head "run.js" and tail
                // "run.png".
                String headType = head.substring(0, head.indexOf("/"));
                String endType = tail.substring(0, tail.indexOf("/"));
                head = head.substring(head.indexOf("/") + 1);
                tail = tail.substring(tail.indexOf("/") + 1);
                if (headType.equals(endType))
                {
                }
                int alen = BuffHelper.jsonarraysize(pair);
                extrasList[j - 1] = null;
                // The optional third item becomes the extra, with any text up to its first "/"
                // dropped; without it the slot stays null.
                if (alen > 2)
                {
                	String extra = BuffHelper.jsonarraystring(pair, 2);
                    if (extra.indexOf("/") >= 0)
                    {
                        String extraType = extra.substring(0, extra.indexOf("/"));
                        if (extraType.equals(endType))
                        {
                        }
                        extra = extra.substring(extra.indexOf("/") + 1);
                    }
                    extrasList[j - 1] = extra;
                }
                // The prefix of head is kept as the type, and the rest of head and tail fill the
                // scripts and images lists.
                packsList[j - 1] = headType;
                scriptsList[j - 1] = head;
                imagesList[j - 1] = tail;
            }
            
            
        }
        
        BuffHelper.jsondelete(h);
        
    }

    public static List parseFileNames(String jsonString)
    {
        List filenames = new ArrayList();
        
    	int h = BuffHelper.jsonparse(jsonString);
        int len = BuffHelper.jsonarraysize(h);
        for (int i = 0; i < len; i++)
        {
            int t = BuffHelper.jsonarrayitem(h, i);
            int sub = BuffHelper.jsonarraysize(t);
            // Element 0 is the header and is skipped; each pair adds its head prefix plus ".ice",
            // so a name shared by several pairs appears once per pair.
            for (int j = 1; j < sub; j++)
            {
            	int s = BuffHelper.jsonarrayitem(t, j);
            	
                String head = BuffHelper.jsonarraystring(s, 0);
                head = head.substring(0, head.indexOf("/"));
                filenames.add(head + ".ice");
            }
        }
        
        BuffHelper.jsondelete(h);
        
        return filenames;
    }

    public AnimCache(SharedPreferences sharedPreferences, WorkerThread workerThread)
    {
        queue = workerThread;
        prefs = sharedPreferences;
        scripts = new Hashtable();
        extras = new Hashtable();
        images = new Hashtable();
        packs = new Hashtable();
        intValues = new Hashtable();
        savedValues = new Hashtable();
        urlIndex = new HashMap();
    }

    public final void removeSaved(int id)
    {
        // commit writes synchronously before the in-memory copy is dropped.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(id));
        editor.commit();
        savedValues.remove(id);
    }

    /**
     * Inverse of serialize(): "id$scripts|packs|images|extras|int". The length of all four lists
     * is taken from the "#" count in the scripts field, so each field must hold the same number of
     * items.
     */
    public final int restore(String serialized)
    {
        int idSeparatorPos = serialized.indexOf(idSeparator);
        int id = Integer.valueOf(serialized.substring(0, idSeparatorPos));
        String fieldString = serialized.substring(idSeparatorPos + 1);
        String[] fields = new String[5];
        int i = 0;
        int fieldSeparatorPos;
        // The first four fields end at "|" and the fifth runs to the end as the int value, so no
        // list item may contain "|" or "#"; "7$a#b|p#q|x#y|null#e|3" gives id 7, two items per
        // list, extras {null,"e"} and value 3.
        for (int j = 0; j < 4; j++)
        {
            fieldSeparatorPos = fieldString.indexOf(fieldSeparator, i);
            fields[j] = fieldString.substring(i, fieldSeparatorPos);
            i = fieldSeparatorPos + 1;
        }
        fields[4] = fieldString.substring(i);
        int intValue = Integer.valueOf(fields[4]);
        intValues.put(id, intValue);
        i = 0;
        int size = 0;
        fieldSeparatorPos = 0;
        // Counts "#" in the scripts field to get the list size: "a#b" has one separator, so size
        // is 2.
        while ((i = fields[0].indexOf(listSeparator, i)) >= 0)
        {
            i++;
            fieldSeparatorPos++;
        }
        size = fieldSeparatorPos + 1;
        String[][] arrays = new String[4][];
        for (int j = 0; j < 4; j++)
        {
            arrays[j] = new String[size];
        }
        fieldString = "";
        i = 0;
        fieldSeparatorPos = 0;
        for (int j = 0; j < 4; j++)
        {
            i = 0;
            fieldString = fields[j];
            for (int k = 0; k < size - 1; k++)
            {
                fieldSeparatorPos = fieldString.indexOf(listSeparator, i);
                String item = fieldString.substring(i, fieldSeparatorPos);
                if (item.equals("null"))
                {
                    item = null;
                }
                arrays[j][k] = item;
                i = fieldSeparatorPos + 1;
            }
            String item = fieldString.substring(i);
            if (item.equals("null"))
            {
                item = null;
            }
            arrays[j][size - 1] = item;
        }
        scripts.put(id, arrays[0]);
        packs.put(id, arrays[1]);
        images.put(id, arrays[2]);
        extras.put(id, arrays[3]);
        // Restores the saved string too, as loadEntries does.
        String rawValue = prefs.getString(String.valueOf(id), null);
        if (rawValue != null)
        {
            savedValues.put(id, rawValue);
        }
        return id;
    }

    public final void saveString(int id, String value)
    {
        // One branch writes now under RenderGlobals.LOCK; the other posts the same write to the
        // worker queue to run later.
        if (Build.VERSION.SDK_INT >= 100)
        {

            synchronized (RenderGlobals.LOCK) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(String.valueOf(id), value);
                edit.commit();
            }
        }
        else
        {
            queue.post(new PrefSaveTask(this, id, value));
        }
        // The in-memory copy is updated at once, so getSavedValue sees the value even before a
        // queued write has run.
        savedValues.put(id, value);
    }

    public final String serialize(int id)
    {
    	String[] scriptsArray = getScripts(id);
    	String[] packsArray = getPacks(id);
    	String[] imagesArray = getImages(id);
    	String[] extrasArray = getExtras(id);
    	// The id must have been loaded with non-empty lists: a missing int value makes this
    	// unboxing throw NullPointerException, and join indexes the last item.
    	int intValue = (Integer) intValues.get(id);
        return new StringBuilder().append(id).append(idSeparator)
        .append(join(scriptsArray, listSeparator)).append(fieldSeparator)
        .append(join(packsArray, listSeparator)).append(fieldSeparator)
        .append(join(imagesArray, listSeparator)).append(fieldSeparator)
        .append(join(extrasArray, listSeparator)).append(fieldSeparator)
        .append(intValue).toString();
    }
    
    /**
     * Returns null when nothing was saved or loaded for the id.
     */
    public final String getSavedValue(int id)
    {
    	return (String)savedValues.get(id);
    }
    
	/**
	 * Throws NullPointerException for an id that was never loaded or restored.
	 */
	public final int getIntValue(int id)
    {
    	return (Integer)intValues.get(id);
    }
    
	/**
	 * Returns the cached array itself, so writing into it changes the cache; gives null for an
	 * unknown id.
	 */
	public final String[] getScripts(int id)
    {
    	return (String[])scripts.get(id);
    }
    
	public final String[] getPacks(int id)
    {
    	return (String[])packs.get(id);
    }
    
	public final String[] getImages(int id)
    {
    	return (String[])images.get(id);
    }
    
	public final String[] getExtras(int id)
    {
    	return (String[])extras.get(id);
    }


}
