/*
 * Holds one hit from a platform: its id, score, fields by name, nested related results and facts,
 * and the platform that produced it. Fields live in a LinkedHashMap keyed by each field's name, so
 * they keep the order they were added in.
 */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import renretia.platform.Platform;

/**
 * One result of a search: its fields by name, in the order they were added, and any related
 * results (e.g. the members of a group).
 */
public class Result implements Serializable {

    private String id;
    /**
     * getFields returns this map itself, and setFields swaps in the caller's map without copying.
     */
    private Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private List<Result> related = new ArrayList<Result>();
    private float score;
    private Facts facts = new Facts();
    /**
     * Java serialisation skips transient fields, so a deserialised result has no platform.
     */
    private transient Platform platform;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public void setFields(Map<String, Field> fields) {
        this.fields = fields;
    }

    /**
     * Adds the field under its name, replacing a field of the same name.
     */
    public void addField(Field field) {
        // A replaced name keeps its first position in the order.
        fields.put(field.getName(), field);
    }

    public List<Result> getRelated() {
        return related;
    }

    public void addRelated(Result result) {
        related.add(result);
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public Facts getFacts() {
        return facts;
    }

    /**
     * The platform the result came from. It is not serialised.
     */
    @JsonIgnore
    @XmlTransient
    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
