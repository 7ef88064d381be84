// Stand-in for IAIK's iaik.asn1.ObjectID (the IAIK library is served by no registry).
// Only the members this project calls.
package iaik.asn1;

public class ObjectID {

	public static final ObjectID surName = new ObjectID("2.5.4.4");

	public static final ObjectID givenName = new ObjectID("2.5.4.42");

	private final String id;

	public ObjectID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
