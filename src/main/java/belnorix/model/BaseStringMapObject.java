package belnorix.model;

/**
 * An object whose state is kept in a BaseStringMap, so it can be stored and read as a record.
 */
public interface BaseStringMapObject {
	public BaseStringMap getBaseStringMap();

	public void setBaseStringMap(BaseStringMap bsm);
}
