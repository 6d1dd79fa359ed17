/* Stand-in for the PBX host's phone (SIP device) bean: id and SIP name. */
package de.vertico.starface.persistence.databean.config.phone;

public class PhoneBeanLite {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
