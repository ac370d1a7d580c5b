/*
 * Holds one cell's identifiers and renders them through a decoded format pattern into text that
 * toJsonArray parses as a JSON object. Setters fill the fields; latitude and longitude have no
 * setter and so are formatted as 0.0.
 */
package cn.jpush.android.cell;

import cn.jpush.android.helper.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {
	
    private int cellId; 
    private int mcc; 
    private int nid; 
    private int sid; 
    private String cellType; 
    private double latitude;
    private double longitude;

    private static final String format;
    public final int getCellId() {
        return cellId;
    }

    public final void setCellId(int i) {
        cellId = i;
    }

    public final void setMcc(int i)
    {
        mcc = i;
    }

    public final void setSid(int i)
    {
        sid = i;
    }

    public final void setNid(int i)
    {
        nid = i;
    }

    public final void setCellType(String s)
    {
        cellType = s;
    }

    @Override
    public String toString()
    {
        try
        {
            // Arguments go in the order cellId, mcc, nid, sid, cellType, latitude, longitude,
            // which must match the pattern's placeholders; any formatting error yields an empty
            // string.
            return String.format(format, new Object[] {
                Integer.valueOf(cellId), Integer.valueOf(mcc), Integer.valueOf(nid), Integer.valueOf(sid), cellType, Double.valueOf(latitude), Double.valueOf(longitude)
            });
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public final JSONArray toJsonArray()
    {
        JSONArray array = new JSONArray();
        try
        {
            // An empty or non-JSON string from toString throws JSONException, so the method then
            // returns null rather than an empty array.
            array.put(new JSONObject(toString()));
        }
        catch(JSONException e)
        {
            CellRecord.class.getSimpleName();
            e.getMessage();
            Logger.error();
            array = null;
        }
        return array;
    }

    static
    {
        // XOR-decodes the format pattern; the loop body always runs at least once
        char chars[] = "".toCharArray();
        int length = chars.length;
        int index = 0;
        do
        {
            char c = chars[index];
            int key;
            // Same five-key positional cycle as CellInfoCollector's constants, with different
            // keys; e.g. index 6 uses 6 % 5 = 1, so key 74.
            switch(index % 5)
            {
            case 0:
                key = 126;
                break;

            case 1:
                key = 74;
                break;

            case 2:
                key = 113;
                break;

            case 3:
                key = 28;
                break;

            default:
                key = 89;
                break;
            }
            chars[index] = (char)(c ^ key);
            index++;
        } while(index < length);

        format = (new String(chars)).intern();
    }
}
