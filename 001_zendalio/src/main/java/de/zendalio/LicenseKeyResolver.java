/*
 * Maps a module id and product key to the seed string LicenseFactory2 mixes into its license hash.
 * A non-blank product key always wins by plain concatenation; a blank one selects a fixed seed
 * from a table of module ids, and any other id serves as its own seed.
 */
package de.zendalio;

import org.apache.commons.lang3.StringUtils;

public class LicenseKeyResolver {

    // product key for each module is moduleId + key
    public static String resolveLicenseKey(String moduleId, String productKey) {
        if (StringUtils.isNotBlank(productKey)) {
            // Example: module "m1" and product "pro" give "m1pro"; the table below is not
            // consulted.
            return moduleId + productKey;
        }

        // Regular module keys
        switch(moduleId) {
            case "d2fa3d4c-445b-4479-b2dc-faf5dcf4b3a8":
                return "SEED_KEY_PLACEHOLDER_01";
            case "3c50fcaa-a294-4440-98cc-82ba3bfb3f10":
                return "SEED_KEY_PLACEHOLDER_02";
            case "5bd166b4-018e-439a-b9f9-37e8c2be14d7":
                return "SEED_KEY_PLACEHOLDER_03";
            case "13123dfd-401a-402a-9811-580349725bcc":
                return "SEED_KEY_PLACEHOLDER_04";
            case "5685717c-f8eb-41c8-ad61-7897592465ae":
                return "SEED_KEY_PLACEHOLDER_05";
            case "e8e8889b-5ff2-4b5a-9f41-5040eb651673":
                return "SEED_KEY_PLACEHOLDER_06";
            case "ee435235-6063-491b-bf44-cc84b77733cd":
                return "SEED_KEY_PLACEHOLDER_07";
            case "34bd2b7b-fbd6-4bf5-bd53-d7ea8c12e109":
                return "SEED_KEY_PLACEHOLDER_08";
            case "f3747452-44bf-4efa-8d6a-f88ac978e4b1":
                return "SEED_KEY_PLACEHOLDER_09";
            case "4f4357bd-11b5-40ce-812e-5afc7c0e82f9":
                return "SEED_KEY_PLACEHOLDER_10";
            case "d32e6234-b194-4125-a34a-9a3175785e90":
                return "SEED_KEY_PLACEHOLDER_11";
            case "e1f1b603-fc7e-449f-a423-019f421f7dea":
                return "SEED_KEY_PLACEHOLDER_12";
            case "c09e9f79-d19e-418f-8f52-a274e6f14a2b":
                return "SEED_KEY_PLACEHOLDER_13";
            case "ce5b207b-2b87-4f67-bc69-74cb55f56743":
                return "SEED_KEY_PLACEHOLDER_07";
            case "2c15f226-6ed6-4ea5-9969-413b5bf8f95d":
                return "SEED_KEY_PLACEHOLDER_14";
            case "17648418-9635-44ee-be08-d7317e236e84":
                return "SEED_KEY_PLACEHOLDER_15";
            case "207d27ca-4101-4f5d-9e8d-7f97c0b95677":
                return "SEED_KEY_PLACEHOLDER_16";
            case "106cfb45-1a76-4462-9ce5-4eff3ecd48c2":
                return "SEED_KEY_PLACEHOLDER_17";
            case "c391a5d2-f32b-499e-bc27-d28a9a8bff1d":
                return "SEED_KEY_PLACEHOLDER_18";
            case "0afe8973-ef5f-46d4-8dbe-fd0a3a019b73":
                return "SEED_KEY_PLACEHOLDER_19";
            case "b2628c1a-bc2f-4b28-b5b9-9ada27950e7d":
                return "SEED_KEY_PLACEHOLDER_20";
            case "7ce0d8df-e9c8-42f6-a021-7a6e0bb44b88":
                return "SEED_KEY_PLACEHOLDER_21";
            case "99ab1508-a41c-4ab9-98fa-1067a904d3ae":
                return "99ab1508-a41c-4ab9-98fa-1067a904d3ae";
            case "1f72633b-a050-44be-aebd-506bc8e595f3":
                return "99ab1508-a41c-4ab9-98fa-1067a904d3ae-presence-sync";
        }

        // Unknown ids use the module id itself, so a change to the id changes the seed and every
        // existing key for it stops matching.
        return moduleId;
    }
}
