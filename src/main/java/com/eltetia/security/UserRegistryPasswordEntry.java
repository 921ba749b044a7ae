package com.eltetia.security;

public class UserRegistryPasswordEntry extends UserRegistryEntry implements RegistryEntry {

	/**
	 * 0 - No permite cambio 
	 * 1 - Permite cambiar
	 */
	private Integer pwdAllowUserChange;
	private Integer pwdLockout;
	private Integer pwdLockoutDuration;
	private Integer pwdReset;
	
	private String ipHostName;
	private String ipHostNumber;
	private String roles;
	
	/**
	 * Cached split of roles. It is transient, so after deserialization hasRole rebuilds it from
	 * roles on first use.
	 */
	private transient String[] aRoles;
	 
	public UserRegistryPasswordEntry() {
		super();
	}

	public Integer getPwdAllowUserChange() {
		return pwdAllowUserChange;
	}

	public void setPwdAllowUserChange(Integer pwdAllowUserChange) {
		this.pwdAllowUserChange = pwdAllowUserChange;
	}

	public Integer getPwdLockout() {
		return pwdLockout;
	}

	public void setPwdLockout(Integer pwdLockout) {
		this.pwdLockout = pwdLockout;
	}

	public Integer getPwdLockoutDuration() {
		return pwdLockoutDuration;
	}

	public void setPwdLockoutDuration(Integer pwdLockoutDuration) {
		this.pwdLockoutDuration = pwdLockoutDuration;
	}

	public Integer getPwdReset() {
		return pwdReset;
	}

	public void setPwdReset(Integer pwdReset) {
		this.pwdReset = pwdReset;
	}

	public String getIpHostName() {
		return ipHostName;
	}

	public void setIpHostName(String ipHostName) {
		this.ipHostName = ipHostName;
	}

	public String getIpHostNumber() {
		return ipHostNumber;
	}

	public void setIpHostNumber(String ipHostNumber) {
		this.ipHostNumber = ipHostNumber;
	}

	public String getRoles() {
		
		// Never returns null; unset roles read as an empty string.
		return roles==null?"":roles;
	}
	public void setRoles(String roles) {
		this.roles = roles;
		// Roles are comma separated, and empty slots are kept except at the end. "a,,c" gives
		// three slots with an empty middle one, while "a,b," gives only two.
		if (roles != null){
			aRoles = roles.split(",");
		} else {
			aRoles = null;
		}
	}
	/**
	 * Establece un rol especifico
	 * @param index el indice del rol
	 * @param value el valor a establecer
	 */
	public void setRole(int index, String value) {
		// Only an existing, non-empty slot can be replaced, and nothing is appended. With roles
		// "a,b", setRole(1,"x") gives "a,x" and setRole(2,"x") changes nothing.
		if (hasRole(index)){
			StringBuffer newRoles = new StringBuffer();
			
			for(int i=0;i<aRoles.length;i++){
				if (i!=0){
					newRoles.append(",");
				}
				if (i==index){
					newRoles.append(value);
				}else{
					newRoles.append(aRoles[i]);
				}
			}
			setRoles(newRoles.toString());
		}
	}
	/**
	 * Obtiene un rol especifico
	 * @param index Indice del rol
	 * @return Si existe el rol, lo retorna, si no, retorna vacio
	 */
	public String getRole(int index) {
			
		return hasRole(index)?aRoles[index]:"";
	}
	/**
	 * @param index Indice del rol
	 * @return Si existe el rol
	 * @see RegistryEntry#hasRole(int)
	 */
	public boolean hasRole(int index) {
		if (aRoles == null && roles != null){
			aRoles = roles.split(",");
		}
		// An index past the end and an empty slot both count as a missing role.
		if (aRoles == null || aRoles.length <= index || aRoles[index].equals("")) return false;
		
		return true;
	}
	
	public void init(){
		super.init();
		
		// New entries allow user password change, start with lockout and reset off, have a ZERO
		// lockout duration, and have empty host fields.
		setPwdAllowUserChange(TRUE);
		setPwdLockoutDuration(ZERO);
		setPwdLockout(FALSE);
		setPwdReset(FALSE);

		setIpHostName("");
		setIpHostNumber("");
		// "".split(",") gives a single empty slot, so hasRole(0) is false on a fresh entry.
		setRoles("");

	}
}
