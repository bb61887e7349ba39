/*
 * Lists what DichotomyTools needs from an item: a settable sequence value, a target index and a
 * JSON form.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy;

import org.json.JSONObject;

public interface DichotomyInterface {

	long getSequenceValue();
	JSONObject getSeuqnceJSONObject();

	void setSequenceValue(long value);
	void setPurposeIndex(int index);

	int getPurposeIndex(); // 目的要移動的目的位置

}
