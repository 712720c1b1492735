// Stand-in for the host platform (kd.bos.*), written for this project: form data model.
package kd.bos.entity.datamodel.events;

/** A field of the form's model changed value. */
public class PropertyChangedArgs {
    private final Property property;

    public PropertyChangedArgs(String name) {
        this.property = new Property(name);
    }

    public Property getProperty() {
        return property;
    }

    /** The changed field. */
    public static class Property {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
