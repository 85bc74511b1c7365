/*
 * Holds a photo plan's identity, its family link and its state, and turns that state to and from
 * the two JSON texts that are stored. getContent and setContent cover places, heights, time and
 * view, while getOptions and setOptions cover tool and page settings; both setters reset every
 * field to its default when its key is missing or the text is unreadable. The copy constructor,
 * matches and matchesAny all go through these same texts, so they copy or compare exactly what is
 * serialized. assignNewId, attachTo and isTask manage id and uuid, and touch stamps modified on
 * each change of identity.
 */
package com.planitphoto.photo.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Random;

import ephemeris.geo.GeoPoint;

/**
 * A plan: a camera and a scene location at a time, with the tool and the ephemeris page that were
 * open. A task is a snapshot of a plan attached to it. The state is kept as two JSON texts:
 * content (places, time, view) and options (tool and page settings).
 *
 * id is the plan's own number, uuid the number of its family: a plan's uuid is its own id, a
 * task's uuid is the id of the plan it is attached to.
 */
public class Plan {
    /** type of a plan that has not been split into tasks yet. */
    public static final int TYPE_SINGLE = 1;

    /**
     * Shared source of the low 12 bits in newId.
     */
    private static final Random random = new Random();

    /**
     * Null until assignNewId or setId gives the plan a number; the copy constructor leaves both id
     * and uuid null.
     */
    private Long id;
    private Long uuid;
    private String name;
    private int type;
    private long modified;
    private boolean enabled = true;

    // content
    private double cameraLatitude = Double.NaN;
    /**
     * NaN, the starting value of both coordinate pairs, means the place is unset:
     * hasCameraLocation and hasSceneLocation test for it, and getContent leaves an unset pair out.
     */
    private double cameraLongitude = Double.NaN;
    private double sceneLatitude = Double.NaN;
    private double sceneLongitude = Double.NaN;
    /**
     * Stays 0,0 unless setDefaultLocation or setContent sets it; defaultLocation returns it
     * whenever the scene is unset.
     */
    private double defaultLatitude;
    private double defaultLongitude;
    private String cameraHeightText;
    private String sceneHeightText;
    /**
     * While true, getTime ignores time and reports the clock instead; setTime turns it off.
     */
    private boolean currentTime = true;
    private long time;
    private double azimuth;
    private double fieldOfView;

    // options
    private int toolType;
    private int ephemerisPage;
    private boolean starTrails;
    private String starsSetting;
    private String meteorShowerId;
    private int rainbowLightSource;
    /**
     * -1 is also what setOptions restores when the key is missing.
     */
    private int solarEclipseIndex = -1;
    private double panoramaAzimuth;
    private double panoramaAngle;

    public Plan() {
    }

    /** A copy of the plan's name, type and state, with no identity of its own yet. */
    public Plan(Plan plan) {
        name = plan.name;
        type = plan.type;
        enabled = plan.enabled;
        // Copying through getContent and getOptions takes exactly the serialized state; id, uuid
        // and modified are not copied, and touch then stamps the copy with the current time.
        setContent(plan.getContent());
        setOptions(plan.getOptions());
        touch();
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getUuid() { return uuid; }
    public void setUuid(Long uuid) { this.uuid = uuid; }

    /** Gives the plan a new number; a plan that was its own family starts a new one. */
    public void assignNewId() {
        // A plan with no uuid, or whose uuid is its own id, is a family root, so its uuid must
        // follow the new id; a task keeps its uuid. Example: id 5 with uuid 5 becomes id N with
        // uuid N, while id 7 with uuid 5 becomes id N with uuid 5.
        boolean root = uuid == null || uuid.equals(id);
        id = newId();
        if (root) {
            uuid = id;
        }
        touch();
    }

    /** Makes this plan a task of the given plan. */
    public void attachTo(Plan plan) {
        // A target that has no family yet becomes its own root first. If it has no id either, both
        // uuids stay null and isTask stays false for this plan.
        if (plan.uuid == null) {
            plan.uuid = plan.id;
        }
        uuid = plan.uuid;
        // Type 0 differs from TYPE_SINGLE.
        type = 0;
        touch();
    }

    /**
     * Example: id 7 with uuid 5 is a task; id 5 with uuid 5, or any plan whose uuid is null, is
     * not.
     */
    public boolean isTask() { return uuid != null && !uuid.equals(id); }

    static long newId() {
        // The clock's milliseconds fill the high bits and a random value from 0 to 4095 fills the
        // low 12. Ids made in a later millisecond are therefore larger, and two ids made in the
        // same millisecond clash with a chance of 1 in 4096. The millisecond count is far below
        // 2^51, so the shift cannot overflow.
        return (System.currentTimeMillis() << 12) | random.nextInt(4096);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public long getModified() { return modified; }
    public void setModified(long modified) { this.modified = modified; }
    /**
     * Called by the copy constructor, assignNewId and attachTo; the state setters leave modified
     * alone.
     */
    public void touch() { modified = System.currentTimeMillis(); }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** True when both plans hold the same state. */
    public boolean matches(Plan plan) {
        // Compares the serialized texts, so name, type, id, uuid, enabled and modified are
        // ignored, and doubles count as equal only when they print the same.
        return getContent().equals(plan.getContent()) && getOptions().equals(plan.getOptions());
    }

    /**
     * False for an empty list.
     */
    public boolean matchesAny(java.util.List<Plan> plans) {
        for (Plan p : plans) {
            if (matches(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCameraLocation() { return !Double.isNaN(cameraLatitude) && !Double.isNaN(cameraLongitude); }
    public boolean hasCamera() { return hasCameraLocation(); }
    /**
     * Returns a new GeoPoint on each call, or null when either coordinate is NaN.
     */
    public GeoPoint cameraLocation() { return hasCameraLocation() ? new GeoPoint(cameraLatitude, cameraLongitude) : null; }
    public GeoPoint getCameraPosition() { return cameraLocation(); }
    /**
     * Passing NaN for either value makes the camera count as unset.
     */
    public void setCameraLocation(double latitude, double longitude) {
        cameraLatitude = latitude;
        cameraLongitude = longitude;
    }

    public boolean hasSceneLocation() { return !Double.isNaN(sceneLatitude) && !Double.isNaN(sceneLongitude); }
    public boolean hasScene() { return hasSceneLocation(); }
    public GeoPoint sceneLocation() { return hasSceneLocation() ? new GeoPoint(sceneLatitude, sceneLongitude) : null; }
    public GeoPoint getScenePosition() { return sceneLocation(); }
    public void setSceneLocation(double latitude, double longitude) {
        sceneLatitude = latitude;
        sceneLongitude = longitude;
    }

    /** The place the plan stands for when it has no camera: its scene, else where it was made. */
    public GeoPoint defaultLocation() {
        // Falls back to 0,0 when neither the scene nor a default place was ever set.
        return hasSceneLocation() ? sceneLocation() : new GeoPoint(defaultLatitude, defaultLongitude);
    }
    public void setDefaultLocation(double latitude, double longitude) {
        defaultLatitude = latitude;
        defaultLongitude = longitude;
    }

    public String getCameraHeightText() { return cameraHeightText; }
    public void setCameraHeightText(String text) { cameraHeightText = text; }
    public String getSceneHeightText() { return sceneHeightText; }
    public void setSceneHeightText(String text) { sceneHeightText = text; }

    /** True when the plan follows the current time rather than a time of its own. */
    public boolean isCurrentTime() { return currentTime; }
    public void setCurrentTime(boolean currentTime) { this.currentTime = currentTime; }

    public long time() { return time; }
    public Calendar getTime() {
        // Builds a new Calendar in the default time zone on each call; when currentTime is true,
        // it holds the moment of the call.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime ? System.currentTimeMillis() : time);
        return c;
    }
    public void setTime(long millis) {
        // Clearing currentTime makes getTime report this value; a later setCurrentTime(true) keeps
        // time stored, but getTime then ignores it.
        time = millis;
        currentTime = false;
    }

    public double azimuth() { return azimuth; }
    public double getAzimuth() { return azimuth; }
    public void setAzimuth(double azimuth) { this.azimuth = azimuth; }

    public double fieldOfView() { return fieldOfView; }
    public double getFieldOfView() { return fieldOfView; }
    public void setFieldOfView(double fieldOfView) { this.fieldOfView = fieldOfView; }

    public int toolType() { return toolType; }
    public void setToolType(int toolType) { this.toolType = toolType; }
    public int ephemerisPage() { return ephemerisPage; }
    public void setEphemerisPage(int page) { ephemerisPage = page; }
    public boolean isStarTrails() { return starTrails; }
    public void setStarTrails(boolean starTrails) { this.starTrails = starTrails; }
    public String starsSetting() { return starsSetting; }
    public void setStarsSetting(String setting) { starsSetting = setting; }
    public String meteorShowerId() { return meteorShowerId; }
    public void setMeteorShowerId(String id) { meteorShowerId = id; }
    public int rainbowLightSource() { return rainbowLightSource; }
    public void setRainbowLightSource(int source) { rainbowLightSource = source; }
    public int solarEclipseIndex() { return solarEclipseIndex; }
    public void setSolarEclipseIndex(int index) { solarEclipseIndex = index; }
    public double panoramaAzimuth() { return panoramaAzimuth; }
    public double panoramaAngle() { return panoramaAngle; }
    public void setPanorama(double azimuth, double angle) {
        panoramaAzimuth = azimuth;
        panoramaAngle = angle;
    }

    public String getContent() {
        try {
            // Each camera or scene pair is written only when both halves are set, and putOpt skips
            // null height texts. org.json rejects NaN and infinite doubles, so such an azimuth,
            // field of view or default coordinate ends up as an IllegalStateException.
            JSONObject o = new JSONObject();
            if (hasCameraLocation()) {
                o.put("cameraLatitude", cameraLatitude).put("cameraLongitude", cameraLongitude);
            }
            if (hasSceneLocation()) {
                o.put("sceneLatitude", sceneLatitude).put("sceneLongitude", sceneLongitude);
            }
            o.put("defaultLatitude", defaultLatitude).put("defaultLongitude", defaultLongitude);
            o.putOpt("cameraHeight", cameraHeightText).putOpt("sceneHeight", sceneHeightText);
            o.put("currentTime", currentTime).put("time", time);
            o.put("azimuth", azimuth).put("fieldOfView", fieldOfView);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setContent(String content) {
        // Every field is assigned, so a key missing from the text resets its field: NaN for
        // places, null for heights, true for currentTime and 0 for the rest. Example:
        // setContent(null) leaves no camera, no scene, and the plan following the current time.
        JSONObject o = parse(content);
        cameraLatitude = o.optDouble("cameraLatitude", Double.NaN);
        cameraLongitude = o.optDouble("cameraLongitude", Double.NaN);
        sceneLatitude = o.optDouble("sceneLatitude", Double.NaN);
        sceneLongitude = o.optDouble("sceneLongitude", Double.NaN);
        defaultLatitude = o.optDouble("defaultLatitude", 0);
        defaultLongitude = o.optDouble("defaultLongitude", 0);
        // has keeps a missing height apart from an empty one, which getContent would write back as
        // an empty string.
        cameraHeightText = o.has("cameraHeight") ? o.optString("cameraHeight") : null;
        sceneHeightText = o.has("sceneHeight") ? o.optString("sceneHeight") : null;
        currentTime = o.optBoolean("currentTime", true);
        time = o.optLong("time", 0);
        azimuth = o.optDouble("azimuth", 0);
        fieldOfView = o.optDouble("fieldOfView", 0);
    }

    public String getOptions() {
        try {
            JSONObject o = new JSONObject();
            // Written in full every time, with null settings left out by putOpt.
            o.put("toolType", toolType).put("ephemerisPage", ephemerisPage).put("starTrails", starTrails);
            o.putOpt("starsSetting", starsSetting).putOpt("meteorShowerId", meteorShowerId);
            o.put("rainbowLightSource", rainbowLightSource).put("solarEclipseIndex", solarEclipseIndex);
            o.put("panoramaAzimuth", panoramaAzimuth).put("panoramaAngle", panoramaAngle);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOptions(String options) {
        JSONObject o = parse(options);
        // The defaults here match the field initializers, so setOptions on a text with none of the
        // keys gives the same settings as a new Plan.
        toolType = o.optInt("toolType", 0);
        ephemerisPage = o.optInt("ephemerisPage", 0);
        starTrails = o.optBoolean("starTrails", false);
        starsSetting = o.has("starsSetting") ? o.optString("starsSetting") : null;
        meteorShowerId = o.has("meteorShowerId") ? o.optString("meteorShowerId") : null;
        rainbowLightSource = o.optInt("rainbowLightSource", 0);
        solarEclipseIndex = o.optInt("solarEclipseIndex", -1);
        panoramaAzimuth = o.optDouble("panoramaAzimuth", 0);
        panoramaAngle = o.optDouble("panoramaAngle", 0);
    }

    private static JSONObject parse(String text) {
        try {
            // Null, empty and malformed text all yield an empty object, so setContent and
            // setOptions never throw on bad input and instead fall back to every default.
            return text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
