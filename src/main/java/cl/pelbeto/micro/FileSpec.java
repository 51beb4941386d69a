/*
 * Holds one download's source URL, local file name, expected MD5 hex digest and size.
 */
package cl.pelbeto.micro;

class FileSpec {
    String url;
    String path;
    String hash;
    int size;

    FileSpec(String url, String path, String hash, int size) {
        this.url=url;
        this.path=path;
        this.hash=hash;
        this.size=size;
    }
}
