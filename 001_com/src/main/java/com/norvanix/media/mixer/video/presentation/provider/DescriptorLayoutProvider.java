/*
 * Builds mixer layouts from .mix XML descriptor files, each tied to a participant count, and falls
 * back to a DesktopLayoutProvider when no descriptor matches. The constructor validates every .mix
 * file in the layout directory against the bundled mixer.xsd, collects regex filters from video
 * elements and row column totals through an unmarshal listener, and registers each body under the
 * number before the first underscore in its file name. computeLayoutInternal chooses the
 * descriptor for the current frame count, sorts stream names into bundles by filter, and lets the
 * body build a Box tree that is read back into Layout entries. getConfig hands out a separate
 * config object carrying the active descriptor's watermark.
 */
package com.norvanix.media.mixer.video.presentation.provider;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.xml.BodyType;
import com.norvanix.media.mixer.video.presentation.xml.DivType;
import com.norvanix.media.mixer.video.presentation.xml.InRowType;
import com.norvanix.media.mixer.video.presentation.xml.RowType;
import com.norvanix.media.mixer.video.presentation.xml.StructuredType;
import com.norvanix.media.mixer.video.presentation.xml.VideoType;
import com.norvanix.media.mixer.video.presentation.xml.XmlSizingType;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;
import com.google.common.base.Strings;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
A layout provider that implements the construction logic of the .mix descriptor that specifies the layout for a certain number of remote locations<br>
A Xml report on the logic of implementing the .mix descriptor is implemented in the {@link BodyType} class template for a description of the logic<br>
<br>
Поставщик лейаутов, который реализует логику построения .mix дескриптора, 
задающего лейаут для определенного количества удаленок<br>
Xml репорт о логике реализации .mix дескриптора выполнен в шаблоне класса {@link BodyType} для описания логики<br>
</br>
 */
public class DescriptorLayoutProvider extends LayoutProvider {
	private static final Logger log = LoggerFactory.getLogger(DescriptorLayoutProvider.class);
	private MixerConfig config;

	/**
	 * Participant count to parsed descriptor; filled only by the constructor.
	 */
	private final Map<Integer, Descriptor> descriptors = new HashMap<>();

	/**
	 * Frame count of the previous call, so the map is consulted only when the count changes; -1
	 * forces a fresh lookup.
	 */
	private int frameCount = 0;
	private Descriptor descriptor = null;

	private MixerConfig effectiveConfig;
	private boolean fallbackActive = false;

	private final DesktopLayoutProvider desktopLayout;

	/**
	 * A layoutDir beginning with "/" is used as is; anything else is resolved under conf/ by
	 * Utils.getFullPath. Any exception below ends the scan early, keeping descriptors already
	 * registered, and the fallback provider is still created.
	 */
	public DescriptorLayoutProvider(String layoutDir, MixerConfig config) {
		this.config = config;
		String path;
		if (layoutDir.startsWith("/")) {
			path = layoutDir;
		} else {
			path = Utils.getFullPath("conf/" + layoutDir);
		}
		try {
			// Lists only files with the mix extension, without descending into subdirectories.
			Collection<File> files = FileUtils.listFiles(new File(path), new String[] { "mix" }, false);
			JAXBContext jaxbContext = JAXBContext.newInstance(com.norvanix.media.mixer.video.presentation.xml.BodyType.class,
					com.norvanix.media.mixer.video.presentation.xml.DivType.class,
					com.norvanix.media.mixer.video.presentation.xml.VideoType.class,
					com.norvanix.media.mixer.video.presentation.xml.RowType.class);
			Unmarshaller m = jaxbContext.createUnmarshaller();
			// Regex filters grouped by the root body they were found under, so each file's
			// patterns stay with that file's body.
			final Map<BodyType, Set<Pattern>> filters = new HashMap<>();
			m.setListener(new Unmarshaller.Listener() {
				@Override
				public void afterUnmarshal(Object target, Object parent) {
					// The root element has no parent and needs no handling.
					if (parent == null) {
						return;
					}

					if (target instanceof VideoType) {
						StructuredType parentStructured = (StructuredType) parent;
						BodyType body = parentStructured.getRootParent();
						VideoType video = (VideoType) target;
						String pattern = video.getValue();

						// A non-empty video text is compiled as a regex; an invalid one throws
						// PatternSyntaxException, an IllegalArgumentException, which ends the scan
						// in the last catch.
						if (!Strings.isNullOrEmpty(pattern)) {
							Set<Pattern> videoFilters = filters.getOrDefault(body, new HashSet<>());
							videoFilters.add(Pattern.compile(pattern));
							filters.put(body, videoFilters);
						}
					}

					// Every child of a row is cast to InRowType, and the row's columnCount grows
					// by each child's width span, e.g. children spanning 2 and 1 add 3.
					if (parent instanceof RowType) {
						RowType r = (RowType) parent;
						XmlSizingType width = ((InRowType) target).getWidth();
						if (width != null) {
							int span = width.columnCount;
							r.columnCount += span;
						}
					}
				}
			});
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			URL xsd = this.getClass().getResource("/mixer.xsd");
			m.setSchema(sf.newSchema(xsd));
			// .mix files are read without resolving external entities or DTDs
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// One reader, with external entities and DTD loading turned off above, serves every
			// file.
			XMLReader reader = spf.newSAXParser().getXMLReader();
			for (File f : files) {
				if (f.getName().indexOf('_') != -1) {
					BodyType b = (BodyType) m.unmarshal(new SAXSource(reader, new InputSource(f.toURI().toString())));
					b.addWatermarkPrefix(f.toPath().getParent().toAbsolutePath().toString());
					// The count is the text before the first underscore, e.g. "4_grid.mix"
					// registers for 4 participants; a non-numeric prefix throws
					// NumberFormatException, also caught as IllegalArgumentException.
					String count = f.getName().substring(0, f.getName().indexOf('_'));
					Descriptor old;
					// A second file with the same count replaces the first, and put returns the
					// replaced one for the warning.
					old = descriptors.put(Integer.parseInt(count), new Descriptor(b, f.getName(), filters.getOrDefault(b, new HashSet<>())));
					log.info("Registered content of " + f.getName() + " for " + count + " participants");
					if (old != null) {
						log.warn("Previous descriptor: " + old.fileName + " overridden");
					}
				} else {
					log.warn("File name " + f.getName() + " does not have separator \"_\". Skipping over");
				}
			}
		} catch (org.xml.sax.SAXException e) {
			log.error("Schema error: ", e);
		} catch (JAXBException | ParserConfigurationException | NullPointerException | ClassCastException e) {
			log.warn("Error parsing .mix files", e);
		} catch (IllegalArgumentException e) {
			log.error("Illegal arguments for mixer_layout_dir configuration: " + path, e);
		}
		// Built whatever the outcome of the scan, so the fallback is always available.
		desktopLayout = new DesktopLayoutProvider(config.getMixerLayoutClass(), config);
		effectiveConfig = new MixerConfig(this.config);
	}

	@Override
	Layout[] computeLayoutInternal(YUVFrame[] frames, String[] streams, int mixerWidth, int mixerHeight) {
		// Example: frames go 2, 2, 3; only the first call and the switch to 3 touch the map.
		if (frames.length != frameCount) {
			descriptor = descriptors.get(frames.length);
			if (descriptor != null) {
				log.info("Mixer got " + frames.length + " frames. Using " + descriptor.fileName + " descriptor");
			}
			frameCount = frames.length;
		}

		if (descriptor == null) {
			// While falling back every call repeats the lookup, and fallbackActive keeps the
			// warnings to once per fallback period.
			frameCount = -1;
			if (!fallbackActive) {
				log.warn("Mixer got " + frames.length + " frames. No corresponding layout descriptor found");
				log.warn("Mixer fallback on: " + config.getMixerLayoutClass() + " for " + frames.length + " number of participants");
				fallbackActive = true;
			}
			// The fallback is refreshed before each fallback layout, and its computeLayout runs
			// the base-class bounds check.
			desktopLayout.update(frames, streams);
			return desktopLayout.computeLayout(frames, streams, mixerWidth, mixerHeight);
		}

		fallbackActive = false;
		Map<String, List<String>> streamsBundles = new HashMap<>();
		// Starts with every stream; streams that match any filter are removed, leaving the
		// unmatched ones.
		List<String> fb = new ArrayList<>(Arrays.asList(streams));
		
		for (int i = 0; i < streams.length; i++) {
			boolean matched = false;
			for (Pattern p : descriptor.filters) {
				// asPredicate uses find, so a pattern matching any part of the name counts, and a
				// stream matching two patterns joins both bundles. Example: streams cam-a, desk-1,
				// cam-b with filters "cam" and "desk" give cam to cam-a and cam-b, desk to desk-1,
				// and an empty list under "".
				if (p.asPredicate().test(streams[i])) {
					List<String> bundle = streamsBundles.getOrDefault(p.pattern(), new ArrayList<>());
					bundle.add(streams[i]);
					streamsBundles.put(p.pattern(), bundle);
					matched = true;
				}	
			}
			if (matched) {
				// remove(Object) drops one occurrence of the name.
				fb.remove(streams[i]);
			}
		}
		// Unmatched streams go under the empty-string key.
		streamsBundles.put("", fb);		
		Box main = new Box(null, mixerWidth, mixerHeight);
		descriptor.body.connectToBox(main, frames, streams, streamsBundles);
		List<Layout> layout = new ArrayList<>();
		main.computeDirectoryLayout(layout);
		return layout.toArray(new Layout[0]);
	}

	@Override
	public void update(YUVFrame[] frames, String[] streams) {
	}

	@Override
	public Collection<String> getExcludedStreams() {
		if (descriptor != null) {
			// A new list built from the active body's excluded streams; empty while falling back.
			return new ArrayList<>(descriptor.body.excludedStreams);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void setConfig2(MixerConfig config) {
		this.config = config;
		effectiveConfig.update(config);
		// Also passed to the fallback so it stays in step.
		desktopLayout.setConfig2(config);
	}

	@Override
	public MixerConfig getConfig() {
		if (descriptor != null) {
			// The watermark is copied from the active body on every call.
			effectiveConfig.setWatermark(descriptor.body.getWatermark());
			return effectiveConfig;
		} else {
			return config;
		}
	}

	public Set<Integer> getParticipantCounts() {
		// The map's live key set: participant counts that have a descriptor.
		return descriptors.keySet();
	}

	public String getDescriptorName() {
		// Dereferences descriptor, so it needs a prior computeLayoutInternal that found one.
		return descriptor.fileName;
	}

	/**
	 * Pairs a parsed body with its file name for logging and its regex filters for stream
	 * bundling.
	 */
	private static class Descriptor {
		public final BodyType body;
		public final String fileName;
		public final Set<Pattern> filters;

		public Descriptor(BodyType body, String fileName, Set<Pattern> filters) {
			this.body = body;
			this.fileName = fileName;
			this.filters = filters;
		}
	}

}
