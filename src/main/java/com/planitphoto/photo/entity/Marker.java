package com.planitphoto.photo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ephemeris.geo.GeoPoint;
import ephemeris.geo.ModelData;

/**
 * A point of interest on the map: a local marker of the store, a marker from the server, or a
 * placemark built from a plan. The callers reach one field under several names (name and title,
 * description and snippet, location, latLng, position and point...); each name below is joined to
 * one field. Lengths (distance, diameter) are in millimetres, heights in metres.
 */
public class Marker {
    private long id;
    private String key;
    private String objectId;
    private double latitude;
    private double longitude;
    private String name;
    private String description;
    private int icon;
    private boolean showName;
    private boolean locked;
    private boolean visible = true;
    private double height;
    private double heightAboveGround;
    private boolean useAbsoluteElevation;
    private double modelScale;
    private String modelText;
    private String modelMaterial;
    private String modelTexture;
    private boolean modelVisible;
    private double modelOffset;
    private double modelWidth;
    private double modelHeight;
    private String shape;
    private int firstRating;
    private int secondRating;
    private int thirdRating;
    private int fourthRating;
    private int fifthRating;
    private int sixthRating;
    private int revision;
    private boolean nsfw;
    private boolean copyrighted;
    private boolean commentPrivate;
    private String tags;
    private boolean isPublic;
    private boolean approved = true;
    private String author;
    private String photos;
    private int priority;
    private int secondaryPriority;
    private double diameter;
    private long planId;

    // Not stored: derived from the fields above, or set by the map and the store.
    private transient GeoPoint location;
    private transient ModelData model;
    private transient ModelData geometry;
    private transient int iconResource;
    private transient Object mapObject;
    private transient double distance;

    /** A placemark for a plan: at its camera, or at its scene when it has no camera. */
    public static Marker fromPlan(Plan plan) {
        GeoPoint p = plan.hasCameraLocation() ? plan.cameraLocation() : plan.sceneLocation();
        Marker marker = new Marker().setLocation(p.getLatitude(), p.getLongitude()).setName(plan.getName()).setIcon(200);
        marker.planId = plan.getId() != null ? plan.getId() : 0;
        marker.key = "plan:" + marker.planId;
        return marker;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    /** The key the map and the visible-marker table know the marker by; made once, then kept. */
    public String getKey() {
        if (key == null) {
            key = objectId != null ? objectId : UUID.randomUUID().toString();
        }
        return key;
    }
    public void setKey(String key) { this.key = key; }

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getLat() { return latitude; }
    public double getLng() { return longitude; }

    public GeoPoint getLocation() {
        if (location == null || location.getLatitude() != latitude || location.getLongitude() != longitude) {
            location = new GeoPoint(latitude, longitude);
        }
        return location;
    }
    public GeoPoint getLatLng() { return getLocation(); }
    public GeoPoint getPosition() { return getLocation(); }
    public GeoPoint getPoint() { return getLocation(); }

    public Marker setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }
    public Marker setLatLng(double latitude, double longitude) { return setLocation(latitude, longitude); }
    public Marker setPosition(double latitude, double longitude) { return setLocation(latitude, longitude); }

    public String getName() { return name; }
    public String name() { return name; }
    public String getTitle() { return name; }
    public Marker setName(String name) {
        this.name = name;
        return this;
    }
    public Marker setTitle(String title) { return setName(title); }

    public String getDescription() { return description; }
    public String getSnippet() { return description; }
    public Marker setDescription(String description) {
        this.description = description;
        return this;
    }
    public Marker setSnippet(String snippet) { return setDescription(snippet); }

    /** The icon number; its hundreds give the category (general, terrain, travel, building, nature). */
    public int getIcon() { return icon; }
    public int getCategory() { return icon; }
    public Marker setIcon(int icon) {
        this.icon = icon;
        return this;
    }
    public Marker setType(int type) { return setIcon(type); }

    /** A drawable shown as it is instead of the drawn marker (temporary map markers). */
    public int getIconResource() { return iconResource; }
    public int getIconRes() { return iconResource; }
    public Marker setIconResource(int iconResource) {
        this.iconResource = iconResource;
        return this;
    }
    public Marker setIconRes(int iconRes) { return setIconResource(iconRes); }

    /** The map SDK's own marker object standing for this marker. */
    public Object getMapObject() { return mapObject; }
    public Object getNativeMarker() { return mapObject; }
    public Object getTag() { return mapObject; }
    public Marker setMapObject(Object mapObject) {
        this.mapObject = mapObject;
        return this;
    }
    public Marker setNativeMarker(Object nativeMarker) { return setMapObject(nativeMarker); }
    public Marker withTag(Object tag) { return setMapObject(tag); }

    public boolean getShowName() { return showName; }
    public void setShowName(boolean showName) { this.showName = showName; }

    /** True when the marker is drawn with its name as a label. */
    public boolean hasLabel() { return showName && name != null && !name.trim().isEmpty(); }
    public boolean hasCustomIcon() { return hasLabel(); }
    public boolean isPinStyle() { return hasLabel(); }

    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }

    /** Plan placemarks follow their plan and server markers belong to others: neither is moved. */
    public boolean isDraggable() { return !isPlan() && !isExternal(); }
    public boolean isMovable() { return isDraggable(); }
    public boolean isEditable() { return isDraggable(); }

    /** False for a marker the user has hidden. */
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }

    public double getHeightAboveGround() { return heightAboveGround; }
    public void setHeightAboveGround(double heightAboveGround) { this.heightAboveGround = heightAboveGround; }

    public boolean getUseAbsoluteElevation() { return useAbsoluteElevation; }
    public boolean isAbsoluteHeight() { return useAbsoluteElevation; }
    public void setUseAbsoluteElevation(boolean useAbsoluteElevation) { this.useAbsoluteElevation = useAbsoluteElevation; }

    public double getModelScale() { return modelScale; }
    public void setModelScale(double modelScale) { this.modelScale = modelScale; }

    /** The 3D model's text; the model itself is parsed from it when first asked for. */
    public String getModelText() { return modelText; }
    public void setModelText(String modelText) {
        this.modelText = modelText;
        model = null;
    }

    public ModelData getModel() {
        if (model == null && modelText != null && !modelText.isEmpty()) {
            model = new ModelData(modelText);
        }
        return model;
    }
    public ModelData getModelData() { return getModel(); }
    public void setModel(ModelData model) {
        this.model = model;
        modelText = model != null ? model.getText() : null;
    }
    public void setModelData(ModelData modelData) { setModel(modelData); }

    public String getModelMaterial() { return modelMaterial; }
    public void setModelMaterial(String modelMaterial) { this.modelMaterial = modelMaterial; }

    public String getModelTexture() { return modelTexture; }
    public void setModelTexture(String modelTexture) { this.modelTexture = modelTexture; }

    public boolean isModelVisible() { return modelVisible; }
    public void setModelVisible(boolean modelVisible) { this.modelVisible = modelVisible; }

    public double getModelOffset() { return modelOffset; }
    public void setModelOffset(double modelOffset) { this.modelOffset = modelOffset; }

    public double getModelWidth() { return modelWidth; }
    public void setModelWidth(double modelWidth) { this.modelWidth = modelWidth; }

    public double getModelHeight() { return modelHeight; }
    public void setModelHeight(double modelHeight) { this.modelHeight = modelHeight; }

    /** The shape text, such as "kml_linestring 4 lon,lat,alt,ms ..."; null for a plain point. */
    public String getShape() { return shape; }
    public void setShape(String shape) {
        this.shape = shape;
        geometry = null;
    }
    public void updateShape(String shape) {
        setShape(shape);
        build();
    }

    /** Parses the shape and the model text into their geometry and model. */
    public void build() {
        geometry = shape != null && !shape.isEmpty() ? new ModelData(shape) : null;
        model = null;
        getModel();
    }

    /** The first word of the shape text, such as "kml_polygon". */
    public String getShapeType() {
        if (shape == null) {
            return null;
        }
        String s = shape.trim();
        int end = s.indexOf(' ');
        return end < 0 ? s : s.substring(0, end);
    }

    public ModelData getGeometry() {
        if (geometry == null && shape != null && !shape.isEmpty()) {
            build();
        }
        return geometry;
    }
    public ModelData getKmlModel() { return getGeometry(); }
    public ModelData getOverlay() { return getGeometry(); }
    public boolean hasOverlay() { return getGeometry() != null; }

    public boolean isLine() { return "kml_linestring".equals(getShapeType()); }
    public boolean isPolygon() { return "kml_polygon".equals(getShapeType()); }
    public boolean isExtendedLine() { return "kml_line".equals(getShapeType()); }
    public boolean isCircle() { return "kml_circle".equals(getShapeType()); }
    public boolean isAreaMarker() { return isPolygon(); }
    /** A marker whose model names a map source (model.MapSourceItem): offline maps come from its region. */
    public boolean isMapMarker() {
        ModelData m = getModel();
        if (m != null) {
            for (Object item : m.getItems()) {
                if (item instanceof model.MapSourceItem) return true;
            }
        }
        return false;
    }

    public int getFirstRating() { return firstRating; }
    public void setFirstRating(int rating) { firstRating = rating; }
    public int getSecondRating() { return secondRating; }
    public void setSecondRating(int rating) { secondRating = rating; }
    public int getThirdRating() { return thirdRating; }
    public void setThirdRating(int rating) { thirdRating = rating; }
    public int getFourthRating() { return fourthRating; }
    public void setFourthRating(int rating) { fourthRating = rating; }
    public int getFifthRating() { return fifthRating; }
    public void setFifthRating(int rating) { fifthRating = rating; }
    public int getSixthRating() { return sixthRating; }
    public void setSixthRating(int rating) { sixthRating = rating; }

    public int getRevision() { return revision; }
    public void setRevision(int revision) { this.revision = revision; }

    public boolean getNsfw() { return nsfw; }
    public void setNsfw(boolean nsfw) { this.nsfw = nsfw; }

    public boolean getCopyrighted() { return copyrighted; }
    public void setCopyrighted(boolean copyrighted) { this.copyrighted = copyrighted; }

    public boolean getCommentPrivate() { return commentPrivate; }
    public void setCommentPrivate(boolean commentPrivate) { this.commentPrivate = commentPrivate; }

    /** Tags joined by commas. */
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }

    /** Adds the tags not there yet, after the present ones. */
    public void addTags(List<String> newTags) {
        List<String> all = new ArrayList<>();
        if (tags != null) {
            for (String t : tags.split(",")) {
                if (!t.trim().isEmpty()) {
                    all.add(t.trim());
                }
            }
        }
        for (String t : newTags) {
            if (t != null && !t.trim().isEmpty() && !all.contains(t.trim())) {
                all.add(t.trim());
            }
        }
        tags = all.isEmpty() ? null : String.join(",", all);
    }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

    public boolean isApproved() { return approved; }
    public void setApproved(boolean approved) { this.approved = approved; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    /** Picture paths, one a line. */
    public String getPhotos() { return photos; }
    public void setPhotos(String photos) { this.photos = photos; }
    public boolean getHasPhotos() { return photos != null && !photos.trim().isEmpty(); }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public int getSecondaryPriority() { return secondaryPriority; }
    public void setSecondaryPriority(int secondaryPriority) { this.secondaryPriority = secondaryPriority; }

    /** Distance from the centre of the area the marker was loaded for, in millimetres. */
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    /** Diameter of the area the marker covers, in millimetres. */
    public double getDiameter() { return diameter; }
    public void setDiameter(double diameter) { this.diameter = diameter; }

    /** Among covering markers the one of highest weight wins; every marker weighs more than 0. */
    public double getWeight() { return 1 + priority + secondaryPriority / 100.0; }

    public long getPlanId() { return planId; }
    public void setPlanId(long planId) { this.planId = planId; }
    public boolean isPlan() { return planId != 0; }
    public boolean isPlanMarker() { return isPlan(); }

    /** A server marker that is not in the local store. */
    public boolean isExternal() { return id == 0 && objectId != null && planId == 0; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Marker && getKey().equals(((Marker) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
