/*
 * Validates a model's JSON summary against a fixed five-field schema and checks each field's quote
 * against the source text. Schema violations and inputs over 16 KiB in UTF-8 throw JSONException.
 * Fields whose evidence fails are blanked and counted in discarded instead of failing the parse.
 * The result holds both a display list and a JSON string rebuilt from the cleaned values.
 */
package org.zenrilix.reader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AiSummaryModel {
    /**
     * FIELDS and LABELS are parallel arrays matched by index.
     */
    public static final String[] FIELDS = {"purpose", "audience", "actions", "deadline", "location"};
    public static final String[] LABELS = {"通知事项", "适用对象", "需要做什么", "截止 / 关键时间", "地点"};
    public final List<Field> fields; public final int discarded; public final String json;
    private AiSummaryModel(List<Field> fields,int discarded,String json){this.fields=Collections.unmodifiableList(fields);this.discarded=discarded;this.json=json;}

    public static AiSummaryModel parse(String raw, String source) throws JSONException {
        if(raw==null||raw.getBytes(StandardCharsets.UTF_8).length>16*1024)throw new JSONException("Summary size");
        // The exact key count rejects extra keys; a missing key throws from getJSONObject below.
        JSONObject in=new JSONObject(raw); if(in.length()!=FIELDS.length)throw new JSONException("Summary schema");
        JSONObject out=new JSONObject(); List<Field> fields=new ArrayList<>(); int discarded=0;
        for(int i=0;i<FIELDS.length;i++){
            JSONObject item=in.getJSONObject(FIELDS[i]);
            // With exactly two keys and both present as strings, an item has no other members.
            if(item.length()!=2||!(item.get("value") instanceof String)||!(item.get("quote") instanceof String))throw new JSONException("Summary field schema");
            String value=item.getString("value"),quote=item.getString("quote");
            // A field with both value and quote empty counts as intentionally blank and skips
            // validation; any other pair must pass AiPolicy.validEvidence or is emptied and
            // counted.
            if(!(value.isEmpty()&&quote.isEmpty())&&!AiPolicy.validEvidence(value,quote,source)){discarded++;value="";quote="";}
            // Time and place are shown as the quoted source text itself; overlong quotes are dropped.
            if(!quote.isEmpty()&&(FIELDS[i].equals("deadline")||FIELDS[i].equals("location"))){
                // A 601-character quote is dropped and counted; a quote of 600 or fewer replaces
                // the value.
                if(quote.length()>600){discarded++;value="";quote="";}
                else value=quote;
            }
            out.put(FIELDS[i],new JSONObject().put("value",value).put("quote",quote));
            fields.add(new Field(LABELS[i],value,quote));
        }
        return new AiSummaryModel(fields,discarded,out.toString());
    }
    public static final class Field { public final String label,value,quote; Field(String label,String value,String quote){this.label=label;this.value=value;this.quote=quote;} }
}
