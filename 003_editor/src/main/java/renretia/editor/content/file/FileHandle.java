package renretia.editor.content.file;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import renretia.editor.content.ContentHandle;
import renretia.editor.service.io.file.FileUtils;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class FileHandle extends ContentHandle {

    protected String suffix;

    public FileHandle(String... path) {
        super(path);
        // The suffix is computed once from the joined path, so it reflects the path given at
        // construction.
        suffix = FileUtils.getSuffix(this.path);
    }

    public String getSuffix() {
        return suffix;
    }

}
