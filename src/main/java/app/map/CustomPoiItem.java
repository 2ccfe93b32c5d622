/*
 * Extends the search library's POI item with its own snippet and type description, which override
 * the inherited values whenever they are non-null. The setters change only these local copies, and
 * setting one to null makes its getter fall back to the superclass value.
 */
package app.map;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class CustomPoiItem extends PoiItem {
    private String typeDesc;
    private String snippet;
    public CustomPoiItem(String poiId, LatLonPoint point, String title, String snippet,String typeDes) {
        super(poiId, point, title, snippet);
        this.typeDesc = typeDes;
        this.snippet = snippet;
    }

    @Override
    public String getSnippet() {
        return snippet==null?super.getSnippet():snippet;
    }

    @Override
    public String getTypeDes(){
        return typeDesc==null?super.getTypeDes():typeDesc;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    @Override
    public void setTypeDes(String typeDes)
    {
        this.typeDesc = typeDes;
    }
}
