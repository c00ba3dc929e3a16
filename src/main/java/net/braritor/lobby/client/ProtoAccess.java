package net.braritor.lobby.client;

/**
 * Protocol access of the lobby client. Only the ObjectProvider, which the lobby server hands to
 * SphericalLabs, is used here.
 */
public class ProtoAccess {

    /**
     * Maps game objects to the ids that stand for them on the wire, and back.
     */
    public interface ObjectProvider {

        public Object getObjectId(Object object);
        public Object getObjetById(Object id, Class clas);

    }
}
