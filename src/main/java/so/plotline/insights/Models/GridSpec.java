package so.plotline.insights.Models;

import org.json.JSONObject;

/** Columns and spacing (dp) of a GRID or HORIZONTALSCROLL element. */
public class GridSpec {
    public int columns = 1;
    public float columnSpacing = 0;
    public float rowSpacing = 0;

    public GridSpec() {
    }

    public GridSpec(JSONObject json) {
        columns = json.optInt("columns", columns);
        columnSpacing = (float) json.optDouble("columnSpacing", 0);
        rowSpacing = (float) json.optDouble("rowSpacing", 0);
    }
}
