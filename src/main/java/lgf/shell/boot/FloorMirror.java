package lgf.shell.boot;

/**
 * Miroir hors fichier du plancher distant {@code floorRemote}.
 */
public interface FloorMirror {

    long readFloor();

    void bumpTo(long floor);
}
