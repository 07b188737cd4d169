package lgf.launcher.core.skin;

import java.util.List;

/** Profil Mojang : identifiant, nom, skins et capes du compte. */
public record SkinProfile(String id, String name, List<MojangSkin> skins, List<Cape> capes) {}
