package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A lot of the server: green or roasted coffee, identified by its id and its printed id tag. A
 * roasted lot lists the lots it was made of as sources, one transaction each.
 */
public class Lot implements Weighable {

    private Long _id;

    private String _idTag;

    private String _name;

    private Measure _weight;

    private Reference _location;

    private Reference _project;

    private List<LotTransaction> _sources = new ArrayList<>();

    public Lot() {
    }

    public Lot(Long id, String name) {
        _id = id;
        _name = name;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getIdTag() {
        return _idTag;
    }

    public void setIdTag(String idTag) {
        _idTag = idTag;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    @Override
    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }

    public Reference getLocation() {
        return _location;
    }

    public void setLocation(Reference location) {
        _location = location;
    }

    public Reference getProject() {
        return _project;
    }

    public void setProject(Reference project) {
        _project = project;
    }

    public List<LotTransaction> getSources() {
        return _sources;
    }

    public void setSources(List<LotTransaction> sources) {
        _sources = sources;
    }

    /**
     * "[idTag] name", the text of lot lists and combo boxes.
     */
    @Override
    public String toString() {
        return String.format("[%s] %s", _idTag, _name);
    }

    /**
     * A thing of the server named by its id and name: the storage location of lots and machines,
     * the project a lot belongs to.
     */
    public static class Reference {

        private Long _id;

        private String _name;

        public Long getId() {
            return _id;
        }

        public void setId(Long id) {
            _id = id;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }
    }
}
