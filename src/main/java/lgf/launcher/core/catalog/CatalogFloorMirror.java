package lgf.launcher.core.catalog;

/** Copie hors du dossier du launcher du plancher de révision du catalogue (anti-rollback). */
public interface CatalogFloorMirror {

    long readFloor();

    /** Relève le plancher à {@code revision} ; ne le fait jamais redescendre. */
    void bumpTo(long revision);
}
