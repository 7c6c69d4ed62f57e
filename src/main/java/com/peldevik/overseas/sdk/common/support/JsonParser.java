/*
 * Turns JSON text into JsonEntity instances by reflection. Each method creates the requested class
 * through its no-argument constructor and lets the entity fill itself through parseJson. The
 * nested variants first look up the key given by the entity's getShortName and parse only that
 * sub-object or sub-array. Every method returns null on null input or on a JSON, access or
 * instantiation error, printing the stack trace instead of throwing.
 */
package com.peldevik.overseas.sdk.common.support;

import java.lang.reflect.Array;

import com.peldevik.overseas.sdk.common.entity.JsonEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析
 */
public class JsonParser {
    
    public static JsonEntity parseObject(Class<?> entityClass, String json) {
        if (json == null) { return null; }
        try {
            JSONObject jo = new JSONObject(json);
            JsonEntity entity = (JsonEntity) entityClass.newInstance();
            entity.parseJson(jo);
            Logger.log("Response Jason is all parsed without exceptions");
            return entity;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }			
    
    public static JsonEntity[] parseArray(Class<?> entityClass, String jsonArray) {
        if (jsonArray == null) { return null; }
        try {
            JSONArray ja = new JSONArray(jsonArray);            
            // Array.newInstance builds an array of the concrete entity class, so callers can cast
            // the result to that array type. entityClass must implement JsonEntity, or this cast
            // throws.
            JsonEntity[] entities = (JsonEntity[]) Array.newInstance(entityClass, ja.length());
            for (int i = 0; i < ja.length(); i ++) {
                JsonEntity entity = (JsonEntity) entityClass.newInstance();
                entity.parseJson(ja.getJSONObject(i));
                entities[i] = entity;
            }
            return entities;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }    
    
    public static JsonEntity parseNestedObject(Class<?> entityClass, String json) {

        if (json == null) { return null; }
        try {
            JSONObject jo = new JSONObject(json);
            // This instance is created first only to supply the short name, which is the key
            // holding the payload. For example, with the short name "user", the input
            // {"user":{...}} parses just the inner object.
            JsonEntity entity = (JsonEntity) entityClass.newInstance();
            // isNull is true for both a missing key and a JSON null, and both give null rather
            // than an empty entity.
            if (jo.isNull(entity.getShortName())) { return null; }
            JSONObject subjo = jo.getJSONObject(entity.getShortName());
            entity.parseJson(subjo);
            return entity;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }   

    public static JsonEntity[] parseNestedArray(Class<?> entityClass, String json) {

        if (json == null) { return null; }
        try {
            JSONObject jo = new JSONObject(json);
            JsonEntity entity = (JsonEntity) entityClass.newInstance();
            // A missing or null key returns null, while an empty array yields a zero-length
            // result.
            if (jo.isNull(entity.getShortName())) { return null; }
            JSONArray ja = jo.getJSONArray(entity.getShortName());
            if (ja == null) { return null; }
            JsonEntity[] entities = (JsonEntity[]) Array.newInstance(entityClass, ja.length());            
            for (int i = 0; i < ja.length(); i ++) {
                // Each element gets a fresh instance, so no parsed state carries over between
                // entries.
                entity = (JsonEntity) entityClass.newInstance();
                entity.parseJson(ja.getJSONObject(i));
                entities[i] = entity;
            }
            return entities;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
