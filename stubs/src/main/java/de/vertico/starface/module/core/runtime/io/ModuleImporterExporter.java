/* Stand-in for the PBX host's module packet reader/writer: a zip holding module.json. */
package de.vertico.starface.module.core.runtime.io;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.persistence.MemoryPersister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class ModuleImporterExporter {

    static final String DESCRIPTOR = "module.json";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ModuleImporterExporter() {
    }

    /** Reads the module described in the packet (id, name, vendor, version, description, createdWith), without installing it. */
    public static LoadedModule preloadModule(File packet) throws IOException {
        try (ZipFile zip = new ZipFile(packet)) {
            ZipEntry entry = zip.getEntry(DESCRIPTOR);
            if (entry == null) {
                throw new IOException("No " + DESCRIPTOR + " in " + packet);
            }
            JsonNode json;
            try (InputStream in = zip.getInputStream(entry)) {
                json = MAPPER.readTree(in);
            }
            Module module = new Module(json.path("id").asText(null), json.path("name").asText(null),
                    json.path("vendor").asText(null), json.path("version").asLong());
            module.setDescription(json.path("description").asText(null));
            module.setCreatedWith(json.path("createdWith").asText(null));
            return new LoadedModule(module, new MemoryPersister());
        }
    }

    /** Writes the module's packet to the target file. */
    public static void exportPacket(LoadedModule loadedModule, File targetFile) throws IOException {
        exportPacket(loadedModule, targetFile, null);
    }

    /** Writes the module's packet to the target file; the key id (signing on the host) is recorded only. */
    public static void exportPacket(LoadedModule loadedModule, File targetFile, String keyId) throws IOException {
        Module module = loadedModule.getObject();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", module.getId());
        json.put("name", module.getName());
        json.put("vendor", module.getVendor());
        json.put("version", module.getVersion());
        json.put("description", module.getDescription());
        json.put("createdWith", module.getCreatedWith());
        json.put("keyId", keyId);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetFile))) {
            zip.putNextEntry(new ZipEntry(DESCRIPTOR));
            zip.write(MAPPER.writeValueAsBytes(json));
            zip.closeEntry();
        }
    }
}
