/*
 * Builds Jackson TypeReferences for List and Set types whose element type is only known at
 * runtime. Each anonymous subclass overrides getType, because the type captured from its generic
 * superclass would still hold the unresolved type variable T; the real type comes from JsonUtils'
 * type factory instead.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

public class TypeReferences {

	/**
	 * For example, listOf(String.class) describes List<String>.
	 */
	public static <T> TypeReference<List<T>> listOf(Class<T> cls) {
		return new TypeReference<List<T>>() {
			@Override
			public Type getType() {
				return JsonUtils.getTypeFactory()
					.constructCollectionType(List.class, cls);
			}
		};
	}

	public static <T> TypeReference<List<T>> listOfReference(TypeReference<T> typeRef) {
		return new TypeReference<List<T>>() {
			@Override
			public Type getType() {
				// Resolves the inner reference first, so nested types such as a list of maps can
				// be described.
				JavaType javaType = JsonUtils.getTypeFactory().constructType(typeRef.getType());
				return JsonUtils.getTypeFactory().constructCollectionType(List.class, javaType);
			}
		};
	}
	public static <T> TypeReference<Set<T>> setOf(Class<T> cls) {
		return new TypeReference<Set<T>>() {
			@Override
			public Type getType() {
				return JsonUtils.getTypeFactory()
					.constructCollectionType(Set.class, cls);
			}
		};
	}

	public static <T> TypeReference<Set<T>> setOfReference(TypeReference<T> typeRef) {
		return new TypeReference<Set<T>>() {
			@Override
			public Type getType() {
				JavaType javaType = JsonUtils.getTypeFactory().constructType(typeRef.getType());
				return JsonUtils.getTypeFactory().constructCollectionType(Set.class, javaType);
			}
		};
	}

}
