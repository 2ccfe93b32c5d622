/*
 * Gets selection changes: either a reset or a list of chosen files as strings.
 */
package map;

import java.util.List;

/**
 * 文件选择监听: 选择被清空, 或选中了一组文件
 */
public interface MapListener {
    void onSelectionReset();

    void onFilesSelected(List<String> fileList);
}
