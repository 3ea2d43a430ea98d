/*
 * Wraps an ice4j component around one STUN socket, picked at construction from a settings flag and
 * the transport. IceAgent calls start to begin connectivity on that socket, and free closes the
 * socket after ice4j's own cleanup. Each added remote candidate may flip the TCP role of the local
 * candidates and the socket. It is then paired with the default local candidate, and the pair is
 * kept in a map keyed by the remote candidate. The ready flag is set from outside and read by
 * IceAgent.checkReady.
 */
package com.norvanix.ice;

import com.norvanix.ice.tcp2.StunTcpSocket;
import com.norvanix.ice.udp.StunUdpSocket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.slf4j.Logger;

public class Component extends org.ice4j.ice.Component {
	/**
	 * Stays false until setReady is called; IceAgent.checkReady reports its agent not ready while
	 * any of its components is still false here.
	 */
	private boolean ready = false;
	private static final String LOGGER_NAME = "_com.norvanix.ice.Component";//параметры логирования
	private Logger log; // логгер
	private IStunSocket stunSocket;
	private Map<RemoteCandidate, CandidatePair> candidatePairs = new HashMap<RemoteCandidate, CandidatePair>();

	@Override
	public void setSelectedPair(CandidatePair selectedPair) {
		super.setSelectedPair(selectedPair);
	}

	/**
	 * Opens ice4j's default candidate selection to the agent and the sockets of this package.
	 */
	@Override
	public void selectDefaultCandidate() {
		super.selectDefaultCandidate();
	}

	public void setReady() {
		this.ready = true;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	@Override
	protected void free() {
		super.free();

		if (stunSocket != null) {
			stunSocket.close();
		}
	}

	public IStunSocket getStunSocket() {
		return stunSocket;
	}

	/**
	 * Called by IceAgent.startConnectivityEstablishment for each component of each stream; with no
	 * socket it does nothing.
	 */
	void start(){
		if (stunSocket != null) {
			stunSocket.startConnectivityEstablishment();
		}
	}
	
	/**
	 * Создает компонент и STUN-сокет на порту port.
	 * proto содержит тип транспорта (udp/tcp).
	 * @throws SocketException
	 */
	public Component(int componentId, org.ice4j.ice.IceMediaStream stream,
			KeepAliveStrategy strat, int port, MediaClient mediaClient, Transport proto) throws SocketException {
		super(componentId, stream, strat, stream.getLogger());
		
		log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
		log.info("Component created, start socket: "+port);

		// The flag picks between two socket families; only the older UDP socket takes the media
		// client.
		if(Settings.ICE_TRANSPORT_NEW.getValue()) {
			switch (proto) {
				case UDP:
					// A socket that fails to open is logged, not thrown, so the component is still
					// built with a null socket, which start, free and addRemoteCandidate check
					// for; an unsupported transport instead throws out of the constructor.
					try {
						stunSocket = new StunUdpSocket(port, this);
					} catch (Exception e) {
						log.error("Failed to create stun udp socket on port " + port, e);
					}
					break;
				case TCP:
					try {
						stunSocket = new StunTcpSocket(port, this);
					} catch (Exception e) {
						log.error("Failed to create stun tcp socket on port " + port, e);
					}
					break;
				default:
					throw new IllegalArgumentException("Transport type not supported: " + proto);
			}
		} else {
			switch (proto) {
			case UDP:
				try {
					stunSocket = new com.norvanix.ice.stun.StunUdpSocket(port, mediaClient, this);
				} catch (Exception e) {
					log.error("Failed to create stun udp socket on port " + port, e);
				}
				break;
			case TCP:
				try {
					stunSocket = new com.norvanix.ice.tcp.StunTcpSocket(port, this);
				} catch (Exception e) {
					log.error("Failed to create stun tcp socket on port " + port, e);
				}
				break;
			default:
				throw new IllegalArgumentException("Transport type not supported: " + proto);
			}
		}
	}

	/**
	 * Для TCP-кандидата выбирает тип TCP локальных кандидатов и сокета,
	 * затем добавляет пару кандидатов.
	 */
	@Override
	public void addRemoteCandidate(RemoteCandidate remoteCandidate) {
		super.addRemoteCandidate(remoteCandidate);
		RemoteCandidate rc = remoteCandidate;
		if(stunSocket!=null){
			// The role changes only when both the remote candidate and this socket use TCP.
			if(rc.getTransport().equals(Transport.TCP) && stunSocket.getTransport().equals(Transport.TCP)) {
				CandidateTcpType newTcpType;
				// The local role is the opposite of the remote one: a remote active,
				// simultaneous-open or unset type makes the local side passive, and a remote
				// passive type makes it active.
				if(rc.getTcpType()==null || rc.getTcpType().equals(CandidateTcpType.ACTIVE) || rc.getTcpType().equals(CandidateTcpType.SO)) {
					newTcpType = CandidateTcpType.PASSIVE;
				} else {
					newTcpType = CandidateTcpType.ACTIVE;
				}
				// Every local candidate takes the new role, including those
				// IceAgent.createComponent added as passive.
				for(LocalCandidate lc: getLocalCandidates()) {
					lc.setTcpType(newTcpType);
				}
				if (stunSocket instanceof StunTcpSocket) {
					((StunTcpSocket) stunSocket).switchToActive(newTcpType, rc);
				} else {
					((com.norvanix.ice.tcp.StunTcpSocket) stunSocket).changeTcpType(newTcpType, rc);
				}
			}
		}
		selectDefaultCandidate();

		// Add candidate pair
		CandidatePair pair = new CandidatePair(getDefaultCandidate(), rc);
		// A remote candidate equal to an earlier key replaces that key's pair; getCandidatePairs
		// hands out this same map.
		candidatePairs.put(rc, pair);
	}
    
    public Map<RemoteCandidate, CandidatePair> getCandidatePairs() {
		return candidatePairs;
	}
}
