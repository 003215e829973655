package garveto.core.services.job.script.objects.core;

import garveto.core.file.VirtualFile;

/**
 * Script-facing access to the user's virtual files. Only the file wrapper is needed so far.
 */
public class FileSystemObject {

    /**
     * Script-facing view of one virtual file; its string form is the file's JSON metadata.
     */
    public static class VirtualFileWrapper {
        private final VirtualFile file;

        public VirtualFileWrapper(VirtualFile file) {
            this.file = file;
        }

        @Override
        public String toString() {
            return file.toJson().encode();
        }
    }
}
